package com.quavonex.videocalllivechat.Async;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.util.HashMap;

/**
 * Static HTTP front over one loopj AsyncHttpClient. Paths are resolved against
 * ArgoConstants.API_SERVER_URL, or VF_SERVER_URL for the overloads whose last argument is true.
 * Every request carries "Authorization: Bearer ACCESS_TOKEN" once a token is held, and the full
 * URL is handed to the handler's setUrl before the request goes out. Replies arrive on the
 * handler's looper, as loopj delivers them.
 */
public class LoopJHelper {
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        /**
         * loopj hands every request the client's one HttpContext; a request running beside
         * another then reads the other's (released) connection from it and fails with "Connection
         * has been shut down". Each request gets a context of its own over the shared one.
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
                HttpUriRequest request, String contentType, ResponseHandlerInterface handler, Context context) {
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), request, contentType, handler, context);
        }
    };

    /**
     * Joins with exactly one '/', so "/auth/forgotPassword" and "user" resolve alike under
     * ".../api/".
     */
    private static String url(String base, String path) {
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return b + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static String url(String path, boolean isVF) {
        return url(isVF ? ArgoConstants.VF_SERVER_URL : ArgoConstants.API_SERVER_URL, path);
    }

    private static Header[] headers() {
        if (ArgoConstants.ACCESS_TOKEN == null) {
            return null;
        }
        return new Header[]{new BasicHeader("Authorization", "Bearer " + ArgoConstants.ACCESS_TOKEN)};
    }

    private static void sendGet(String url, RequestParams params, CallbackHandler handler) {
        handler.setUrl(url);
        client.get(null, url, headers(), params, handler);
    }

    private static void sendPost(String url, RequestParams params, CallbackHandler handler) {
        handler.setUrl(url);
        client.post(null, url, headers(), params, null, handler);
    }

    public static void get(String path, RequestParams params, CallbackHandler handler) {
        get(path, params, handler, false);
    }

    public static void get(String path, RequestParams params, CallbackHandler handler, boolean isVF) {
        sendGet(url(path, isVF), params, handler);
    }

    public static void post(String path, RequestParams params, CallbackHandler handler) {
        post(path, params, handler, false);
    }

    public static void post(String path, RequestParams params, CallbackHandler handler, boolean isVF) {
        sendPost(url(path, isVF), params, handler);
    }

    /**
     * The params go in the body as a form (or multipart when they hold a file).
     */
    public static void put(String path, RequestParams params, CallbackHandler handler) {
        String url = url(path, false);
        handler.setUrl(url);
        HttpEntity entity = null;
        if (params != null) {
            try {
                entity = params.getEntity(handler);
            } catch (IOException e) {
                handler.sendFailureMessage(0, null, null, e);
                return;
            }
        }
        client.put(null, url, headers(), entity, null, handler);
    }

    public static void delete(String path, RequestParams params, CallbackHandler handler) {
        delete(path, params, handler, false);
    }

    public static void delete(String path, RequestParams params, CallbackHandler handler, boolean isVF) {
        String url = url(path, isVF);
        handler.setUrl(url);
        client.delete(null, url, headers(), params, handler);
    }

    /**
     * Always multipart/form-data, with or without an attached image.
     */
    public static void postReport(String path, RequestParams params, CallbackHandler handler) {
        RequestParams multipart = params != null ? params : new RequestParams();
        multipart.setForceMultipartEntityContentType(true);
        post(path, multipart, handler);
    }

    public static void postPurchase(String path, RequestParams params, CallbackHandler handler) {
        post(path, params, handler);
    }

    /**
     * Client-credentials grant at OAUTH_API_URL. The reply's access_token is what the caller
     * stores in ArgoConstants.ACCESS_TOKEN.
     */
    public static void getOAuth(CallbackHandler handler) {
        RequestParams params = new RequestParams();
        params.put("grant_type", "client_credentials");
        handler.setUrl(ArgoConstants.OAUTH_API_URL);
        client.post(null, ArgoConstants.OAUTH_API_URL, null, params, null, handler);
    }

    private static String fileServer(String url, String port, String path) {
        return url(url + ":" + port, path);
    }

    public static void fileUpload(RequestParams params, CallbackHandler handler) {
        sendPost(fileServer(ArgoConstants.FILESERVER_URL, ArgoConstants.FILESERVER_PORT, "file/upload"), params, handler);
    }

    /**
     * params holds fileUUID and, when the sender had one, downloadUrl.
     */
    public static void fileDownload(HashMap<String, String> params, CallbackHandler handler) {
        sendGet(fileServer(ArgoConstants.FILESERVER_URL, ArgoConstants.FILESERVER_PORT, "file/download"),
                new RequestParams(params), handler);
    }

    public static void fileDownloadOldServer(String fileName, CallbackHandler handler) {
        sendGet(fileServer(ArgoConstants.FILESERVER_URL_OLD, ArgoConstants.FILESERVER_PORT_OLD, "file/" + fileName), null, handler);
    }

    /**
     * Translation request in the v2 form: q, target and the app's API key. The reply holds
     * data.translations[0].translatedText.
     */
    public static void translateMessage(String message, String langCode, CallbackHandler handler) {
        RequestParams params = new RequestParams();
        params.put("q", message);
        params.put("target", langCode);
        params.put("key", GlobalApplication.getAppContext().getString(R.string.google_translate_key));
        handler.setUrl(ArgoConstants.TRANSLATE_URL);
        client.post(null, ArgoConstants.TRANSLATE_URL, null, params, null, handler);
    }
}
