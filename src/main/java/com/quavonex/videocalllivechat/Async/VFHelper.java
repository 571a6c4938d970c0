/*
 * Singleton wrapper that maps recommended-video server operations onto LoopJHelper's get, post and
 * delete calls. Each method builds its path from its arguments and passes the caller's
 * RequestParams and CallbackHandler through unchanged.
 */
package com.quavonex.videocalllivechat.Async;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Others.CallbackHandler;

public class VFHelper{

    static private volatile VFHelper mInstance;

    public static VFHelper getInstance() {
        if (mInstance == null) {//이중 lock
            synchronized (VFHelper.class) {//crtical section에 lock걸고
                if (mInstance == null) {
                    try {
                        mInstance = new VFHelper();//instance 생성
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mInstance;//instance return;
    }

    /************ VFServer start ****************/
    public void postRecommendVideo(RequestParams requestParams, CallbackHandler callbackHandler) {
        // The path ends with MY_CALL_NUMBER, so setMyCallNumber should run first; a null number is
        // written into the path as the text "null".
        LoopJHelper.post("/api/recommendVideo/" + ArgoConstants.MY_CALL_NUMBER, requestParams, callbackHandler, true);
    }

    public void getRecommendVideoInfos(RequestParams requestParams, CallbackHandler callbackHandler) {
        LoopJHelper.get("/api/recommendVideo/infos", requestParams, callbackHandler, true);
    }

    public void getRecommendVideoDownload(String uuid, int seq, CallbackHandler callbackHandler) {
        // For uuid "abc" and seq 2 the path is /api/recommendVideo/abc/2/download; no request
        // params are sent.
        LoopJHelper.get("/api/recommendVideo/" + uuid + "/" + seq + "/download", null, callbackHandler, true);
    }

    public void deleteRecommendVideo(String uuid, int seq, CallbackHandler callbackHandler) {
        // Uses the same uuid/seq path as the download call, without the suffix, sent as a DELETE.
        LoopJHelper.delete("/api/recommendVideo/" + uuid + "/" + seq, null, callbackHandler, true);
    }

    public void getRecommendVideoHostInfo(String uuid, CallbackHandler callbackHandler) {
        // Takes only the uuid, with the fixed suffix /myInfo and no params.
        LoopJHelper.get("/api/recommendVideo/" + uuid + "/myInfo", null, callbackHandler, true);
    }

}
