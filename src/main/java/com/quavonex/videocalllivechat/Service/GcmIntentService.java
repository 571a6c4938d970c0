/*
 * Handles each push intent on the IntentService worker thread: it reads the type, text and sender
 * extras and posts a notification unless the ignore-all-alarms preference is set. A sender already
 * in the local DB is shown straight away with the stored name and image. An unknown sender goes
 * through a chain of callbacks started on the main-looper handler: an access-token fetch if no
 * token is held, then the profile lookup, which saves the user and a friend row, then the image
 * download, which ends in the notification. Every notification also bumps the shared badge
 * counter. Every post reuses one notification id, so a newer push replaces the one on screen.
 */
package com.quavonex.videocalllivechat.Service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Turns an incoming push into a notification. The sender is looked up in the local DB first, then
 * on the server; the notification is shown once profile data is available. msgType, notiText and
 * userCallNumber hold the values from the latest intent handled; queued lookups carry their own
 * copies of them.
 */
public class GcmIntentService extends IntentService {
    private final String TAG = "GcmIntentService";
    /**
     * Handler message code that fetches a token first and then reposts the same request array as
     * LOOKUP_USER.
     */
    private static final int GET_ACCESS_TOKEN = 102;
    private static final int LOOKUP_USER = 101;
    /**
     * Every notify call uses this id, so the system replaces an existing notification instead of
     * stacking a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Channel id used both to create the channel on API 26+ and to build every notification.
     */
    private static final String CHANNEL_ID = "push";

    /**
     * Holds a MessageType ordinal from the latest intent; the two-argument showNotification reads
     * it together with notiText.
     */
    private int msgType;
    /**
     * Cleaned message text of the latest intent; for chat pushes it is cut at the marker character
     * before it is stored here.
     */
    String notiText;
    String userCallNumber;

    /**
     * Runs the server lookups on the main looper instead of this worker thread. LOOKUP_USER reads
     * the sender, type and text from msg.obj.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgCode = msg.what;
            // req is the three-element array built in onHandleIntent: sender, boxed type ordinal
            // and text, in that order; the casts depend on that layout.
            if(msgCode == LOOKUP_USER){
                Object[] req = (Object[]) msg.obj;
                lookupUserInfo((String) req[0], (Integer) req[1], (String) req[2]);
            }else if(msgCode == GET_ACCESS_TOKEN){
                // The array is not unpacked here; getOAuthAccessToken forwards it unchanged once a
                // token arrives.
                getOAuthAccessToken((Object[]) msg.obj);
            }
        }
    };


    public GcmIntentService(){
        super("GcmIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The intent must carry extras, because the log call below dereferences them before the
        // isEmpty check.
        Bundle extras = intent.getExtras();
        CustomLog.i(TAG, "received msg: " + extras.toString());
        if (!extras.isEmpty()) {

            // msg_type must be a decimal integer string; a NumberFormatException here is thrown
            // outside the try block and leaves the method. The value is compared with MessageType
            // ordinals.
            msgType = Integer.parseInt(extras.getString("msg_type"));
            String msg = extras.getString("msg");
            userCallNumber = extras.getString("sender");

            // The preferences must be initialised before the ignore flag and, later, the badge
            // counter are read.
            Utils.initSharedPref(getApplicationContext());

            // When this flag is true the push is dropped: there is no notification and no badge
            // change.
            boolean isNotAbleAlarm = Utils.getSharedPrefBoolean(getApplicationContext().getString(R.string.pref_all_ignore_alarm));
            if(!isNotAbleAlarm){
                // The DB singleton is created on demand because both the local lookup and the
                // later inserts use DBHelper.getInstance().
                if((DBHelper.getInstance() == null)) DBHelper.setInstance(getApplicationContext());
                if(msg != null){
                    try{
                        notiText = msg;
                        if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_MARKETING.ordinal()){
                            // Marketing pushes skip every sender lookup; with no user the title
                            // falls back to APP_TYPE and the image falls back to the default for a
                            // null gender.
                            showNotification(null, null);
                            return;
                        }else if(msgType == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()){
                            String customType = extras.getString("custom");
                            // The custom extra must be JSON with an integer "st"; a parse failure
                            // lands in the catch below, and nothing is shown.
                            JSONObject customObj = new JSONObject(customType);
                            int sub = customObj.getInt("st");
                            boolean isRequest = (sub == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal());
                        }else if(msgType == ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal()){
                            CustomLog.e(TAG, "SENDER : " + userCallNumber);
                            // The text after the last occurrence of the marker character is
                            // dropped: for "hi" + marker + "abc" the text becomes "hi". Text
                            // without the marker is kept whole.
                            if(notiText.contains("\u11a0")) notiText = msg.substring(0, notiText.lastIndexOf("\u11a0"));
                        }
                        // Direct, chat and all other non-marketing types reach this point. The
                        // sender is looked up locally before any network call.
                        UserInfo personInfo = DBHelper.getInstance().getUser(userCallNumber);
                        CustomLog.i(TAG, "gcm recved" + SystemClock.elapsedRealtime());
                        if(personInfo != null){
                            // The stored image may be null; sendNotification then uses the gender
                            // default.
                            byte[] personProfileImg = DBHelper.getInstance().getUserProfileImg(userCallNumber);
                            showNotification(personInfo, personProfileImg);
                        }else{
                            // Both branches pass their own copy of sender, type and text, so a
                            // later intent that overwrites the fields cannot change what this
                            // lookup shows.
                            if(ArgoConstants.ACCESS_TOKEN != null){
                                Message msgTmp = new Message();
                                msgTmp.what = LOOKUP_USER;
                                msgTmp.obj = new Object[]{userCallNumber, msgType, notiText};
                                mHandler.sendMessage(msgTmp);
                            }else{
                                Message msgTmp = new Message();
                                msgTmp.what = GET_ACCESS_TOKEN;
                                msgTmp.obj = new Object[]{userCallNumber, msgType, notiText};
                                mHandler.sendMessage(msgTmp);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds and posts the notification: the decoded or default image is cropped to a circle for
     * the large icon, and tapping opens the app's launch activity with a notiType extra.
     */
    private void sendNotification(int type, int badgeCnt, String userName, String userGender, String contents, byte[] profile) {
        Bitmap profileBmp = null;
        if(profile != null){
            profileBmp = BitmapFactory.decodeByteArray(profile, 0, profile.length);
        }
        if(profileBmp == null){
            // A missing or undecodable profile image falls back to a default drawable chosen by gender code; a
            // null gender is passed through as is.
            profileBmp = ((BitmapDrawable) getResources().getDrawable(GlobalApplication.getDefaultProfileResId(userGender))).getBitmap();
        }
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ a notification must belong to an existing channel, so the channel is created
        // before the builder uses CHANNEL_ID.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.app_icon);
        mBuilder.setLargeIcon(getCircleBitmap(profileBmp));
        if(userName != null) mBuilder.setContentTitle(userName);
        else mBuilder.setContentTitle(ArgoConstants.APP_TYPE);

        // BigTextStyle lets long message text expand in the shade instead of being cut to one
        // line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(contents);

        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentText(contents);
        // badgeCnt comes from showNotification; it is -1 when the stored counter is -1.
        mBuilder.setNumber(badgeCnt);
        mBuilder.setAutoCancel(true);
        // The app's own launch intent is reused; clearing the package leaves the component set, so
        // the same activity is still opened.
        Intent mResultIntent = getPackageManager().getLaunchIntentForPackage(getPackageName()).setPackage(null);
        mResultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Direct calls get "directCall" and four 100 ms pulses 150 ms apart; the four listed
        // normal types get two 250 ms pulses. Any other type gets no notiType extra and no
        // vibration pattern.
        if(type == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()){
            mResultIntent.putExtra("notiType", "directCall");
            mBuilder.setVibrate(new long[] { 0, 100, 150, 100, 150, 100, 150, 100, 150 });
        }else if(type == ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal() ||
                type == ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal() ||
                type == ArgoConstants.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal() ||
                type == ArgoConstants.MessageType.MESSAGE_TYPE_MARKETING.ordinal()){
            mResultIntent.putExtra("notiType", "normal");
            mBuilder.setVibrate(new long[] { 0, 250, 100, 250, 100 });
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means one shared PendingIntent whose extras are
        // replaced by each new notification.
        PendingIntent mResultPendingIntent =  PendingIntent.getActivity(this, 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(mResultPendingIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Crops the bitmap to an oval that fills its bounds, so a square image becomes a circle and a
     * 200x100 image becomes an ellipse. The oval is drawn opaque first; SRC_IN then keeps image
     * pixels only where the oval is and leaves the rest transparent. The red colour only supplies
     * full alpha.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * On success the new token goes into ArgoConstants.ACCESS_TOKEN and req is reposted as
     * LOOKUP_USER. A null body or a body without "access_token" ends the chain, and that push is
     * never shown.
     */
    public void getOAuthAccessToken(final Object[] req) {
        CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken from GCM");
        ApiHelper.getInstance().getOAuthAccessToken(new CallbackHandler(getApplicationContext())
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseBody == null){
                    CustomLog.e(TAG, "ARLAUNCHDETAIL getOAuthAccessToken from GCM Error");
                    return;
                }
                JSONObject jsonObj = null;
                try {
                    String jsonString = new String(responseBody);
                    jsonObj = new JSONObject(jsonString);
                    String accessToken = jsonObj.getString("access_token");
                    if(accessToken != null) ArgoConstants.ACCESS_TOKEN = accessToken;
                    CustomLog.d(TAG, "ARLAUNCHDETAIL getOAuthAccessToken from GCM onSuccess > LOOKUP_USER");
                    Message msg = new Message();
                    msg.what = LOOKUP_USER;
                    msg.obj = req;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the fetched profile as a user and as a friend row with status "NONE" and relation
     * RECV, then moves on to the image download. The chain goes on only from onSuccess; onFailure
     * only calls the superclass, so a failed lookup shows nothing.
     */
    public void lookupUserInfo(final String userId, final int type, final String text) {
        ApiHelper.getInstance().lookupUserInfo(userId, new CallbackHandler(getApplicationContext())
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    CustomLog.d(TAG, "lookupUserInfo CALL : " + response);
                    UserInfo personInfo = Utils.parseJsonData(response, UserInfo.class);
                    FriendItem person = new FriendItem();
                    person.setFriendStatusCode("NONE");
                    person.setFriendUserCallNumber(userId);
                    person.setFriendUser(personInfo);
                    person.setRelationStatus(ArgoConstants.FriendRequestSubType.RECV.ordinal());
                    // If parsing gives a null UserInfo, this call throws; the exception is caught
                    // below and the image step never runs.
                    person.setModDateGMT(personInfo.getModDateGMT());

                    DBHelper.getInstance().insertUser(personInfo);
                    DBHelper.getInstance().insertFriend(person);
                    userProfileImgDownload(userId, personInfo, type, text);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }


    /**
     * Final step of the chain: a non-null body is stored if this user has no image yet and is then
     * shown. A null body shows nothing, while a failed request still shows the notification with
     * the default image.
     */
    public void userProfileImgDownload(final String userId, final UserInfo personInfo, final int type, final String text) {
        CustomLog.d(TAG, "userProfileImgDownload , " + userId);
        ApiHelper.getInstance().userProfileImgDownload(userId, new CallbackHandler(getApplicationContext())
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseBody != null){
                    CustomLog.d(TAG, "userProfileImgDownload CALL, PROFILE_DOWNLOAD_DONE");
                    int imgCheck = DBHelper.getInstance().isInserted("UserImgTable", userId);
                    // the image is stored only when isInserted returns the -25535 sentinel
                    if(imgCheck == -25535){
                        DBHelper.getInstance().insertProfileImg(userId, responseBody);
                    }
                    showNotification(personInfo, responseBody, type, text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                showNotification(personInfo, null, type, text);
            }
        });
    }


    /**
     * Uses the type and text fields of the latest intent, so it is meant for the synchronous paths
     * in onHandleIntent; queued lookups call the four-argument version with their own copies.
     */
    public void showNotification(UserInfo person, byte[] profile) {
        showNotification(person, profile, msgType, notiText);
    }

    /**
     * Increments the launcher badge counter before posting: a stored 4 becomes 5, is applied to
     * the icon and written back. A stored -1 is left alone and passed on as the notification
     * number.
     */
    private void showNotification(UserInfo person, byte[] profile, int type, String text) {
        int unreadCnt = Utils.getSharedPrefInt(getString(R.string.pref_launcher_bagde_counter));
        if(unreadCnt != -1){
            unreadCnt += 1;
            Utils.updateIconBadge(getApplicationContext(), unreadCnt);
            Utils.putSharedPrefInt(getString(R.string.pref_launcher_bagde_counter), unreadCnt);
        }
        if(person != null) sendNotification(type, unreadCnt, person.getUserName(), person.getGenderCode(), text, profile);
        else sendNotification(type, unreadCnt, null, null, text, profile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
