/*
 * Lazily creates one shared instance, using the same double-checked locking as ApiHelper, whose
 * methods pass file upload and download requests unchanged to static LoopJHelper methods where all
 * request building happens.
 */
package com.quavonex.videocalllivechat.Async;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Others.CallbackHandler;

import java.util.HashMap;

public class FileTransferHelper {
    private volatile static FileTransferHelper mInstance;

    public static FileTransferHelper getInstance() {
        if (mInstance == null) {
            synchronized (FileTransferHelper.class) {
                if (mInstance == null) {
                    try {
                        mInstance = new FileTransferHelper();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mInstance;
    }

    public void fileUpload(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.fileUpload(params, mCallbackHandler);
    }

    public void fileDownload(HashMap<String, String> params, CallbackHandler mCallbackHandler) {
        // Download arguments are a plain String map rather than RequestParams, handed through as
        // is.
        LoopJHelper.fileDownload(params, mCallbackHandler);
    }

    public void fileDownloadOldServer(String fileName, CallbackHandler mCallbackHandler) {
        LoopJHelper.fileDownloadOldServer(fileName, mCallbackHandler);
    }
}
