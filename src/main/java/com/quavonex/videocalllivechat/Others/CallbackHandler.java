/*
 * Base response handler for the loopj async HTTP client; subclasses supply the success handling.
 * On failure it logs the URL and body, shows a network toast for connect timeouts or refused
 * connections, and for a 401 whose JSON body has error "invalid_token" logs an "ERROR" analytics
 * event and restarts the app. setUrl should be called before the request is sent, or the URL is
 * null in logs, progress lines and the analytics bundle.
 */
package com.quavonex.videocalllivechat.Others;

import android.content.Context;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallbackHandler extends AsyncHttpResponseHandler {
    public String TAG = "CallbackHandler";
    private Context context;
    private String url;
    public CallbackHandler(Context context) {
        super();
        this.context = context;
    }

    public void setUrl(String url){
        this.url = url;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        CustomLog.e(TAG,"Error Url : " + url);
        // A timeout is recognised through the wrapped cause, while ConnectException is checked on
        // the error itself; other errors get no toast.
        if(error.getCause() instanceof ConnectTimeoutException){
            CustomLog.e(TAG,"TIME OUT !");
            Utils.showSimpleToast(context, R.string.LN_LOGIN_NETWORK_BAD);
        }else if(error instanceof ConnectException){
            Utils.showSimpleToast(context, R.string.LN_LOGIN_NETWORK_BAD);
        }


        String responseBodyString;
        // With no body the literal text "null" is logged and later parsed, which throws
        // JSONException and leaves error_code null.
        if(responseBody != null){
            responseBodyString = new String(responseBody);
        }else{
            responseBodyString = "null";
        }
        CustomLog.e(TAG, "onFailure : " + statusCode + "\n responseBody : " + responseBodyString + "\nerror : " + error.toString());

        // Only 401 responses are inspected further; any other status ends after logging.
        if (statusCode == 401) {
            String error_code = null;
            try {
                // A body that is not a JSON object or lacks an "error" key throws here; the trace
                // is printed, error_code stays null and no restart happens.
                JSONObject errorObject = new JSONObject(responseBodyString);
                error_code = errorObject.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Calling equals on the constant keeps a null error_code from throwing.
            if ("invalid_token".equals(error_code)) {
                Bundle errorBundle = new Bundle();
                errorBundle.putString("url", url);
                errorBundle.putInt("statusCode", statusCode);
                errorBundle.putString("error_code", error_code);
                errorBundle.putString("responseBody", responseBodyString);
                // The event is skipped while the shared analytics instance is unset, but the
                // restart below still runs.
                if (ArgoConstants.mFirebaseAnalytics != null) {
                    ArgoConstants.mFirebaseAnalytics.logEvent("ERROR", errorBundle);
                }

                Utils.RestartApp(context);
            }
        }
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        super.onProgress(bytesWritten, totalSize);
        // The percentage multiplies before the integer division, so 512 of 2048 bytes logs 25
        // rather than 0.
        CustomLog.v(TAG,url + " onProgress : " + ((100 * bytesWritten)/totalSize) + " , " + bytesWritten + " / " + totalSize);

    }

    @Override
    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        super.onPreProcessResponse(instance, response);
    }

    @Override
    public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        super.onPostProcessResponse(instance, response);
    }
}
