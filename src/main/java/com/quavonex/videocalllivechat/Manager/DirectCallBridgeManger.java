/*
 * Runs the receiver side of switching into a direct call, driven by one cached map stored under
 * CASH_KEY_CHANGE_DIRECT_CALL with the keys userCallNumber, roomId, languageCode, free and
 * alreadyAccept. That map must already be cached before showChangeCallDialog,
 * sendRejectDirectCallMessage or changeDirectCall run. Accepting tells the call pager fragment to
 * change the call, then queues the DirectCallActivity intent on the activity's handler. Declining
 * sends a reject chat message. rejectDirectCall and cancelDirectCall refresh the chat fragment and
 * notify the one static listener, and cancelDirectCall can withdraw a launch that is still queued.
 */
package com.quavonex.videocalllivechat.Manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Activity.main.DirectCallActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.PaymentCallDialog;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.util.HashMap;
import java.util.Locale;

public class DirectCallBridgeManger {
    /**
     * Holds one listener at a time: addDirectListener replaces any earlier one, and
     * removeDirectListener clears it.
     */
    public static DirectCallActivity.DirectCallListener directCallListenere;

    public static void addDirectListener(DirectCallActivity.DirectCallListener directCallListener) {
        directCallListenere = directCallListener;
    }

    public static void removeDirectListener() {
        directCallListenere = null;
    }

    /**
     * Returns true when the received call is a paid one ("free" equals "0").
     */
    public static boolean isRecvPaymentCall(String free) {
        // A null value yields false, and so does any value other than "0", such as "1".
        boolean isPayment = "0".equals(free);
        return isPayment;
    }
    public static void showChangeCallDialog(BaseActivity baseActivity,String userCallNumber,String free) {
        // The payment dialog appears only for a paid call when this user is the host; every other
        // case, including a paid call seen by a non-host, gets the plain confirm dialog.
        if (isRecvPaymentCall(free) && ArgoConstants.amIHost()) {
            new PaymentCallDialog(baseActivity, new BaseActivity.DoneListener() {
                @Override
                public void done() {
                    // The accept flag is written into the cached map before changeDirectCall runs,
                    // because that method copies alreadyAccept into the intent.
                    HashMap<String, String> mHashMap = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL);
                    mHashMap.put("alreadyAccept", "1");
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL, mHashMap);
                    // MainActivity may not exist, so the fragment message is skipped in that case
                    // but the call still changes.
                    if(MainActivity.getThis() != null ) {
                        MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT,FragmentMessage.CHANGE_CALL,null);
                    }
                    changeDirectCall(baseActivity);
                }
            },new BaseActivity.DoneListener() {
                @Override
                public void done() {
                    sendRejectDirectCallMessage(baseActivity);
                }
            }).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);

            // The dialog cannot be dismissed, so the user must choose either confirm or cancel.
            builder.setCancelable(false);
            builder.setPositiveButton(baseActivity.getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(MainActivity.getThis() != null ) {
                        MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT,FragmentMessage.CHANGE_CALL,null);
                    }
                    changeDirectCall(baseActivity);
                }
            });

            builder.setNegativeButton(baseActivity.getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sendRejectDirectCallMessage(baseActivity);
                }
            });
            builder.setMessage(baseActivity.getString(R.string.LN_CALL_DISCON_N_CALL));
            // The title is set only when the caller is found in the local database; otherwise the
            // dialog has no title.
            UserInfo userInfo = DBHelper.getInstance().getUser(userCallNumber);
            if (userInfo != null) {
                builder.setTitle(userInfo.getUserName());
            }

            AlertDialog localAlertDialog = builder.create();
            localAlertDialog.show();
        }
    }

    /**
     * Sends the direct call reject message in the caller's language.
     */
    public static void sendRejectDirectCallMessage(BaseActivity baseActivity) {
        HashMap<String, String> mHashMap = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL);

        String  mToId        = mHashMap.get("userCallNumber");
        String  mRoomId      = mHashMap.get("roomId");
        String  languageCode = mHashMap.get("languageCode");

        // The language stored for a known user overrides the language code from the cached map.
        UserInfo user = DBHelper.getInstance().getUser(mToId);
        if(user != null) {
            languageCode = user.getLanguageCode();
        }

        // The reject text is loaded from resources in the recipient's language rather than in the
        // device's locale.
        Resources res = Utils.getLocalizedResources(baseActivity, new Locale(languageCode));
        ChatXMPP.getInstance().sendDirectCallMsg(mToId, ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), mRoomId, res.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL), 1);
    }

    /**
     * Starts DirectCallActivity as receiver after a short delay.
     */
    public static void changeDirectCall(BaseActivity baseActivity) {
        HashMap<String, String> mHashMap = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL);
        Intent intent = new Intent(baseActivity, DirectCallActivity.class);
        intent.putExtra("type", "Reciever");
        intent.putExtra("userCallNumber", mHashMap.get("userCallNumber"));
        intent.putExtra("languageCode", mHashMap.get("languageCode"));
        intent.putExtra("roomId", mHashMap.get("roomId"));
        intent.putExtra("free", mHashMap.get("free"));
        intent.putExtra("alreadyAccept", mHashMap.get("alreadyAccept"));
        //起始时间
        DataCash.getInstance().put("DirectCallStartTime", System.currentTimeMillis());

        // Message code 1001 carries the intent and is delivered after 500 ms; cancelDirectCall
        // removes code 1001 to stop a launch that has not yet been delivered.
        Message msg = new Message();
        msg.what = 1001;
        msg.obj  = intent;
        baseActivity.mBaseHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * The listener hears onReject first, and then the chat fragment is refreshed for that user.
     */
    public static void rejectDirectCall(String userCallNumber) {
        if (directCallListenere != null) {
            directCallListenere.onReject();
        }
        if (MainActivity.getThis() != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("userCallNumber", userCallNumber);
            MainActivity.getThis().sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, data);
        }
    }

    public static void cancelDirectCall(BaseActivity baseActivity, String userCallNumber, String type) {
        if (DataCash.getInstance().isDataInserted("DirectCallStartTime")) {
            // getAndRemove consumes the start time, so only the first cancel after a launch
            // measures it. Elapsed milliseconds are divided down to whole seconds, for example
            // 2500 ms becomes 2.
            int diffTime = (int)(System.currentTimeMillis() - (long)DataCash.getInstance().getAndRemove("DirectCallStartTime")) /1000;
            CustomLog.e(MainActivity.CHAT_TAG, "TYPE CANCEL diffTime : " + diffTime);
            // Under 3 seconds the queued launch message is removed; at 3 or more nothing is
            // removed.
            if (diffTime < 3) {
                baseActivity.mBaseHandler.removeMessages(1001);
            }
        }

        if (MainActivity.getThis() != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("userCallNumber", userCallNumber);
            MainActivity.getThis().sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, data);

            // When a listener is present it receives the type and the method returns, so
            // DirectCallCancel is not cached.
            if(directCallListenere != null) {
                directCallListenere.onCancel(type);
                return;
            }
        }
        // This is reached when MainActivity is absent or no listener is registered, leaving the
        // cancel type in the cache for later use.
        DataCash.getInstance().put("DirectCallCancel",type);
    }
}
