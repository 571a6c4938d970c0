/*
 * Asks the API helper to send a gift and routes both success and failure replies into onSendGift.
 * That method parses the JSON body. On status 200 it stores the remaining token balance, notifies
 * the listener, and sends the gift code with the negated token cost over the peer connection. On
 * status 402 it shows a toast. The listener lives in one static field, so the last SetGiftListener
 * call applies process-wide.
 */
package com.quavonex.videocalllivechat.Others;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.quavonex.videocalllivechat.WebRTC.PeerConnectionClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class GiftTokenManager {
    final static String TAG = "GiftTokenManager";

    private static GiftListener mGiftListener;

    public static void sendGift(Context ctx, PeerConnectionClient peerConnectionClient, String otherUserNo, String whereUseCode) {
        // A blank user number or code returns at once: no request is made and no callback runs.
        if (StringUtil.isBlank(otherUserNo) || StringUtil.isBlank(whereUseCode))
            return;

        RequestParams params = new RequestParams();
        params.add("whereUseCode", whereUseCode);
        ApiHelper.getInstance().giftToken(otherUserNo, params, new CallbackHandler(ctx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSendGift(ctx, peerConnectionClient, statusCode, new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The body may be null on failure, so it becomes an empty string. That string
                // fails JSON parsing and is only logged.
                super.onFailure(statusCode, headers, responseBody, error);
                String response = "";
                if (responseBody != null) {
                    response = new String(responseBody);
                }
                onSendGift(ctx, peerConnectionClient, statusCode, response);
            }
        });
    }

    public static void onSendGift(Context ctx, PeerConnectionClient peerConnectionClient, int statusCode, String response) {
        try {
            CustomLog.i(TAG, "GiftTokenManager onSendGift: " + statusCode + " === " + response);
            // Parsing comes before the status check, so a body missing any of these keys throws
            // into the catch, which only logs. That holds for a 402 reply too.
            JSONObject jsonResult = new JSONObject(response);
            String whereUse = jsonResult.getString("whereUseCode");
            int useToken = jsonResult.getInt("tokenUseValue");
            int remainToken = jsonResult.getInt("tokenBalances");
            // The values are discarded, but each call still throws if its key is absent.
            jsonResult.getString("result");
            jsonResult.getString("useDateGMT");

            if (statusCode == 200) {

                Utils.putSharedPrefInt(ctx.getString(R.string.pref_remain_token), remainToken);
                if (mGiftListener != null) {
                    mGiftListener.onSendSuccess(whereUse);
                }

                if (peerConnectionClient != null) {
                    // Example: a tokenUseValue of 30 is sent as "-30".
                    peerConnectionClient.sendGift(whereUse, Integer.toString(-1*useToken));
                }

            } else if (statusCode == 402) {      // cash need
                Utils.showSimpleToast(ctx, ctx.getString(R.string.LN_CASH_NEED));
            }
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.e(TAG, "Exception GiftTokenManager onSendGift: " + e.toString());
        }

    }

    public static void SetGiftListener(GiftListener giftListener) {
        mGiftListener = giftListener;
    }

    public interface GiftListener {
        void onSendSuccess(String gift);
    }
}
