/*
 * Wraps each server REST endpoint the app calls in one method that builds a relative path and
 * hands it to a static LoopJHelper method, along with optional RequestParams and the caller's
 * CallbackHandler. The helper is picked by HTTP verb (get, post, put, delete), or is a dedicated
 * one for OAuth, purchases, report uploads and translation. None of these methods returns a
 * result; replies arrive later through the CallbackHandler. Many paths embed
 * ArgoConstants.MY_CALL_NUMBER, which is read anew on every call, so that shared static value must
 * be set before those methods run. The class keeps no per-request state, and one lazily created
 * instance is shared through getInstance.
 */
package com.quavonex.videocalllivechat.Async;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Others.CallbackHandler;

import java.io.InputStream;

public class ApiHelper {
    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed instance
     * to threads that take the unlocked fast path.
     */
    private volatile static ApiHelper mInstance;

    /**
     * Checks for null once without locking, then again inside the class lock, so two threads
     * racing on first use create only one instance. If the constructor throws, the trace is
     * printed, null is returned, and the next call tries again.
     */
    public static ApiHelper getInstance() {
        if (mInstance == null) {
            synchronized (ApiHelper.class) {
                if (mInstance == null) {
                    try {
                        mInstance = new ApiHelper();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mInstance;
    }

    // OAuth
    public void getOAuthAccessToken(CallbackHandler mCallbackHandler) {
        // Token retrieval is left entirely to LoopJHelper.getOAuth; no path or params are built
        // here.
        LoopJHelper.getOAuth(mCallbackHandler);
    }

    // Auth
    public void userCheck(RequestParams params, CallbackHandler mCallbackHandler) {
        // Auth endpoints use fixed paths with no call number, so they do not depend on
        // MY_CALL_NUMBER being set.
        LoopJHelper.post("auth/check", params, mCallbackHandler);
    }

    public void externalUserCheck(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("auth/external/check", params, mCallbackHandler);
    }

    public void userForgotPassword(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("/auth/forgotPassword", params, mCallbackHandler);
    }

    // ARGO User
    public void userRegist(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user", params, mCallbackHandler);
    }

    public void userExternalRegist(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user/external", params, mCallbackHandler);
    }

    public void lookupUserInfo(String callNumber, CallbackHandler mCallbackHandler) {
        // The user looked up comes from the callNumber argument rather than MY_CALL_NUMBER; for
        // "1001" the path is user/1001.
        LoopJHelper.get("user/" + callNumber, null, mCallbackHandler);
    }

    public void lookupUserStatus(String callNumber, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + callNumber + "/status", null, mCallbackHandler);
    }

    public void updateUserInfo(RequestParams params, CallbackHandler mCallbackHandler) {
        // Acts on the current user only: with MY_CALL_NUMBER "1001" this is a PUT to user/1001,
        // while deleteArgoUser sends DELETE to the same path.
        LoopJHelper.put("user/" + ArgoConstants.MY_CALL_NUMBER, params, mCallbackHandler);
    }

    public void deleteArgoUser(CallbackHandler mCallbackHandler) {
        LoopJHelper.delete("user/" + ArgoConstants.MY_CALL_NUMBER, null, mCallbackHandler);
    }

    public void getSyncDate(CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/dataSync", null, mCallbackHandler);
    }

    public void uploadProfileImg(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/profile", params, mCallbackHandler);
    }

    public void lookupProfileImg(RequestParams params, CallbackHandler mCallbackHandler) {
        // Same path as uploadProfileImg; the two differ only in verb, GET here and POST there.
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/profile", params, mCallbackHandler);
    }

    public void userProfileImgDownload(String userCallNumber, CallbackHandler mCallHandler) {
        LoopJHelper.get("user/" + userCallNumber + "/profile/image", null, mCallHandler);
    }

    public void userThumbImgDownload(String userCallNumber, CallbackHandler mCallHandler) {
        // Shares the path used by userProfileImgDownload; the only difference is the
        // mode=THUMBNAIL parameter built here, so callers pass no params.
        RequestParams mParams = new RequestParams();
        mParams.put("mode", "THUMBNAIL");
        LoopJHelper.get("user/" + userCallNumber + "/profile/image", mParams, mCallHandler);
    }

    // Device
    public void userDeviceInfoSave(String callNumber, RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user/" + callNumber + "/device", params, mCallbackHandler);
    }

    public void userDeviceInfoLookup(String callNumber, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + callNumber + "/device", null, mCallbackHandler);
    }

    // Token
    public void tokenInfoLookup(CallbackHandler mCallbackHandler) {
        LoopJHelper.get("token/info", null, mCallbackHandler);
    }

    public void tokenHeartInfoLookup(CallbackHandler mCallbackHandler) {
        LoopJHelper.get("token/heart/info", null, mCallbackHandler);
    }

    public void remainTokenLookup(CallbackHandler mCallbackHandler) {
        // remainTokenLookup and tokenHistoryLookup hit the same user/<MY_CALL_NUMBER>/token path;
        // this one sends null params, while the history lookup forwards the caller's params.
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/token", null, mCallbackHandler);
    }

    public void tokenHistoryLookup(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/token", params, mCallbackHandler);
    }

    public void tokenLastHistoryLookup(String historyId, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/token/last/" + historyId, null, mCallbackHandler);
    }

    public void purchaseToken(RequestParams params, CallbackHandler mCallbackHandler) {
        // Goes through LoopJHelper.postPurchase instead of post, so any purchase-specific request
        // handling lives in that helper.
        LoopJHelper.postPurchase("user/" + ArgoConstants.MY_CALL_NUMBER + "/token", params, mCallbackHandler);
    }

    public void useToken(RequestParams params, CallbackHandler mCallbackHandler) {
        // Spending tokens is a PUT on the same path that purchaseToken posts to.
        LoopJHelper.put("user/" + ArgoConstants.MY_CALL_NUMBER + "/token", params, mCallbackHandler);
    }

    public void giftToken(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler) {
        // The path names both sides: with MY_CALL_NUMBER "1001" and target "2002" it becomes
        // user/1001/token/2002/gift.
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/token/" + targetCallNumber + "/gift", params, mCallbackHandler);
    }

    public void tokenHeartExchange(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/token/heart/exchange", params, mCallbackHandler);
    }

    // Friend
    public void checkProfileChanges(CallbackHandler mCallbackHandler) {
        // Reads the friend sync list with GET; notifyProfileCheckDone below POSTs one friend at a
        // time to a matching per-friend /sync path.
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/sync", null, mCallbackHandler);
    }

    public void notifyProfileCheckDone(String targetCallNumber, CallbackHandler mCallbackHandler) {
        // Sends no params, so the target call number in the path is the only per-call input.
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + targetCallNumber + "/sync", null, mCallbackHandler);
    }

    public void friendListLookup(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend", params, mCallbackHandler);
    }

    public void beCutout(CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/beCutout", null, mCallbackHandler);
    }

    public void checkMyFriendsInfo(CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/userInfo", null, mCallbackHandler);
    }

    public void userAddFriend(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + targetCallNumber + "/request", params, mCallbackHandler);
    }

    public void responseAddFriend(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + targetCallNumber + "/response", params, mCallbackHandler);
    }

    public void friendStatusChange(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler) {
        // friendStatusChange and deleteFriend share this path: PUT with params changes the status,
        // and DELETE removes the friend.
        LoopJHelper.put("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + targetCallNumber, params, mCallbackHandler);
    }

    public void changeFriendAlarmStatus(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.put("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + targetCallNumber + "/alarm", params, mCallbackHandler);
    }

    public void deleteFriend(String targetCallNumber, CallbackHandler mCallbackHandler) {
        LoopJHelper.delete("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + targetCallNumber, null, mCallbackHandler);
    }

    // Report
    public void reportUser(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler, InputStream isParam) {
        String mUrl = "user/" + ArgoConstants.MY_CALL_NUMBER + "/report/" + targetCallNumber;

        //-- 이미지 파일 보낼 경우
        if(isParam!=null) {
            // Adds the stream to the caller's own params object as a multipart file part named
            // captureImage. The passed params is therefore modified, and it must be non-null
            // whenever an image stream is given.
            params.put("captureImage", isParam, "reportImage.jpg", "image/*");
        }
        // Sent through postReport rather than post whether or not an image was attached.
        LoopJHelper.postReport(mUrl, params, mCallbackHandler);
    }

    // LikeIt
    public void likeItUser(String targetCallNumber, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/likeIt/" + targetCallNumber, null, mCallbackHandler);
    }

    public void friendLikeItList(String callNumber, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/likeIt/friend/count/", null, mCallbackHandler);
    }

    public void likeItSendList(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/likeIt/" + targetCallNumber, params, mCallbackHandler);
    }

    public void likeItReceiveList(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/likeIt/" + targetCallNumber, params, mCallbackHandler);
    }

    // Free Direct Call
    public void getFreeDirectCall(String callNumber, CallbackHandler mCallbackHandler) {
        // Unlike most user/ paths, the call number comes from the argument, so the free direct
        // call can be read or posted for any user, not only MY_CALL_NUMBER.
        LoopJHelper.get("user/" + callNumber + "/freeDirectCall", null, mCallbackHandler);
    }

    public void postFreeDirectCall(String callNumber, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("user/" + callNumber + "/freeDirectCall", null, mCallbackHandler);
    }

    // AppHistory
    public void sendAppUseHistory(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("appUseHistory", params, mCallbackHandler);
    }

    // Room
    public void updateMatchingResult(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("room/matching", params, mCallbackHandler);
    }

    public void regionFilterLookup(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("country/filter", params, mCallbackHandler);
    }

    public void regionFilterChargeLookup(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("country/filter/charge", params, mCallbackHandler);
    }

    public void serverDataLookup(CallbackHandler mCallbackHandler) {
        LoopJHelper.get("server", null, mCallbackHandler);
    }

    // Item
    public void getItemActiveList(String itemType, CallbackHandler mCallbackHandler) {
        // Item paths take type and id from the arguments and never include the user's call number.
        LoopJHelper.get("item/" + itemType + "/active", null, mCallbackHandler);
    }

    public void downloadItemThumbnail(String itemId, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("item/" + itemId + "/thumbnails", null, mCallbackHandler);
    }

    public void lookupItemInfo(String itemType, String itemId, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("item/" + itemType + "/" + itemId, null, mCallbackHandler);
    }

    public void downloadOriginalItemFile(String itemType, String imgKey, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("item/" + itemType + "/" + imgKey + "/image", null, mCallbackHandler);
    }

    // Notice
    public void checkNotice(boolean locale, CallbackHandler mCallHandler) {
        // A fresh RequestParams is built on each call. userCallNumber is always sent, and
        // localeCode is added only when locale is true, so with locale false the query carries
        // just the user.
        RequestParams mParams = new RequestParams();
        mParams.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        if (locale) {
            mParams.put("localeCode", ArgoConstants.LANGUAGE_CODE);
        }
        LoopJHelper.get("notice/exist", mParams, mCallHandler);
    }

    public void getNotice(boolean locale, CallbackHandler mCallHandler) {
        // Same parameter rules as checkNotice; only the path differs, notice/html instead of
        // notice/exist.
        RequestParams mParams = new RequestParams();
        mParams.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        if (locale) {
            mParams.put("localeCode", ArgoConstants.LANGUAGE_CODE);
        }
        LoopJHelper.get("notice/html", mParams, mCallHandler);
    }

    // Host Option
    public void getHostOption(CallbackHandler mCallbackHandler) {
        // Host endpoints live under agent/ rather than user/; this one puts MY_CALL_NUMBER
        // directly after agent/setting/.
        LoopJHelper.get("agent/setting/" + ArgoConstants.MY_CALL_NUMBER, null, mCallbackHandler);
    }

    // Host Info
    public void getHostInfo(String callNumber, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("agent/host/" + callNumber + "/info", null, mCallbackHandler);
    }

    public void uploadHostScreenShot(String targetCallNumber, RequestParams params, CallbackHandler mCallbackHandler, InputStream isParam) {
        // The upload path is keyed by the current user's call number.
        String mUrl = "agent/picture/" + ArgoConstants.MY_CALL_NUMBER;

        if (isParam != null) {
            // As in reportUser, the stream is attached to the caller's params under the part name
            // image, and the request still goes through postReport when no stream is given.
            params.put("image", isParam, "host.jpg", "image/*");
        }

        LoopJHelper.postReport(mUrl, params, mCallbackHandler);
    }

    // Call
    public void postHostMatchingResult(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("agent/host/matching", params, mCallbackHandler);
    }

    public void postHostDirectCallResult(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.post("agent/host/directCall", params, mCallbackHandler);
    }

    // IncomeHistory
    public void getHostIncomePage(RequestParams params, CallbackHandler mCallbackHandler) {
        // Any paging or filtering comes from the caller's params; the host in the path is always
        // the current user.
        LoopJHelper.get("agent/host/" + ArgoConstants.MY_CALL_NUMBER + "/income", params, mCallbackHandler);
    }

    public void getProhibited(CallbackHandler mCallbackHandler) {
        LoopJHelper.get("prohibited", null, mCallbackHandler);
    }

    // Recommend Video
    public void getRecommendVideoSetting(RequestParams params, CallbackHandler mCallbackHandler) {
        LoopJHelper.get("recommendVideo/setting", params, mCallbackHandler);
    }

    // Certify
    public void postCertifyPhoneAuthNumSend(RequestParams params, CallbackHandler callbackHandler) {
        LoopJHelper.post("certifyPhone/authNum/send", params, callbackHandler);
    }

    public void postCertifyPhoneAuthNumVerity(RequestParams params, CallbackHandler callbackHandler) {
        LoopJHelper.post("certifyPhone/authNum/verity", params, callbackHandler);
    }

    // AppEvent
    public void postAppEvent(RequestParams params, CallbackHandler callbackHandler) {
        LoopJHelper.post("appEvent", params, callbackHandler);
    }

    // Translate
    public void translateMessage(String messageStr, String langCode, CallbackHandler mCallbackHandler) {
        // Passes the raw text and target language code straight to LoopJHelper.translateMessage,
        // which builds the whole request itself.
        LoopJHelper.translateMessage(messageStr, langCode, mCallbackHandler);
    }
}
