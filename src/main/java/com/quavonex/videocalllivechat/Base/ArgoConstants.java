/*
 * Holds the app's global settings and session state as static fields shared by every caller.
 * Constructing an instance runs initFlavor, which copies the app name, log tag, database name and
 * policy links for the first flavor flag that is set. It then runs initServer, which sets the
 * chat, file, OAuth and API addresses for SERVER_TYPE. applyLocalServer runs when the class loads
 * and again at the end of initServer, so a set vcl.server property outranks both the initial
 * values and any server type. The rest are fixed codes, enums, session values filled by setters
 * and initFilePath, and checks that classify call numbers by their first letter.
 */
package com.quavonex.videocalllivechat.Base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Utils.CustomLog;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

public class ArgoConstants {
    /**
     * initFlavor tests these in the order ARGO, Yaja, Onion, Peach, AZAview, Guroja and applies
     * only the first true one, so while isARGO is true the other flags change nothing.
     */
    static public boolean isYaja = false;
    static public boolean isOnion = false;
    static public boolean isPeach = false;
    static public boolean isAZAview = false;
    static public boolean isGuroja = false;
    static public boolean isARGO = true;

    static final public String FLAVOR_ARGO = "argo";
    static final public String FLAVOR_Yaja = "yaja";
    static final public String FLAVOR_Onion = "onion";
    static final public String FLAVOR_Peach = "peach";
    static final public String FLAVOR_AZAview = "azaview";
    static final public String FLAVOR_Guroja = "guroja";

    static final public String LOGIN_TYPE_GOOGLE = "TYPE_GOOGLE";
    static final public String LOGIN_TYPE_FACEBOOK = "TYPE_FACEBOOK";
    static final public String LOGIN_TYPE_KAKAOTALK = "TYPE_KAKAOTALK";
    static final public String LOGIN_TYPE_NORMAL = "TYPE_NORMAL";

    static final public String WHEREUSECODE_1 = "C0000500";
    static final public String WHEREUSECODE_2 = "C0001200";
    static final public String WHEREUSECODE_3 = "C0002500";
    static final public String WHEREUSECODE_4 = "C0004500";
    static final public String WHEREUSECODE_5 = "C0006000";
    static final public String WHEREUSECODE_6 = "C0010000";

    /*USE_TOKEN_TYPE 종류*/
    static final public String USE_TOKEN_TYPE_GENDER = "P001";
    static final public String USE_TOKEN_TYPE_AGE = "P002";
    static final public String USE_TOKEN_TYPE_COUNTRY = "P003";
    static final public String USE_TOKEN_TYPE_CHATTING = "P004";
    static final public String USE_TOKEN_TYPE_DIRECT_CALL = "P005";
    static final public String USE_TOKEN_TYPE_CAMERA_CHANGE = "P006";



    static final public String FRIEND_STATUS_NORMAL = "NORMAL";
    static final public String FRIEND_STATUS_HIDE = "HIDE";
    static final public String FRIEND_STATUS_CUTOUT = "CUTOUT";
    static final public String FRIEND_STATUS_FAVORITES = "FAVORITES";
    static final public String FRIEND_STATUS_NONE = "NONE";

    static final public String CASH_KEY_USER_STATE_NORMAL = "CASH_KEY_USER_STATE_NORMAL";
    static final public String CASH_KEY_USER_STATE_HIDE = "CASH_KEY_USER_STATE_HIDE";
    static final public String CASH_KEY_USER_STATE_CUTOUT = "CASH_KEY_USER_STATE_CUTOUT";

    static final public String GOOGLE = "GOOGLE";
    static final public String FACEBOOK = "FACEBOOK";
    static final public String KAKAOTALK = "KAKAOTALK";

    static final public String APP_USE_STATUS_USE = "USE";
    static final public String APP_USE_STATUS_UPDATE = "UPDATE";

    static final public String FILE_PROVIDER_NAME = "com.quavonex.videocalllivechat.fileprovider";

    /**
     * Starts with Y, so isArgoTeam returns true for it.
     */
    static final public String DEFAULT_TEAM_CALL_NUMBER = "YYYYYYYY";


    /**
     * Read once, when the class loads, from the running device.
     */
    public static final int OS_VERSION = Build.VERSION.SDK_INT;

    /**
     * APP_VERSION is fixed here, whereas APP_TYPE, TAG, USER_DB_NAME and the two policy URLs are
     * rewritten by initFlavor whenever an instance is made.
     */
    public static final String APP_VERSION = "2.3.4aA";
    public static String APP_TYPE = "ARGO";

    /**
     * Default name; for the other flavors initFlavor prefixes APP_TYPE, so Yaja gives
     * "YajaUserList.db".
     */
    public static String USER_DB_NAME = "UserList.db";

    /**
     * Both stay null until assigned outside this class; setMyCallNumber checks the Crashlytics one
     * before using it.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    public static FirebaseCrashlytics mFirebaseCrashlytics;

    public static String TAG = "ARGO";

    public static final int PROFILE_MAX_WIDTH = 960;
    public static final int PROFILE_MAX_HEIGHT = 960;

    /**
     * Both stay 0 until assigned outside this class.
     */
    public static int DEVICE_SCREEN_HEIGHT;
    public static int DEVICE_SCREEN_WIDTH;
    public static final String DEVICE_MODEL = Build.PRODUCT;
    /**
     * INPUT_SIZE agrees with the 320 in the model file name.
     */
    public static final int INPUT_SIZE = 320;
    public static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5F;
    public static final String TF_API_LABELS_FILE = "labelmap.txt";
    public static final String TF_API_MODEL_FILE = "argo_yolov4-tiny-320_v3.tflite";

    public static final String USER_STATUS_USE = "USE";
    public static final String USER_STATUS_SUSPEND = "SUSPEND";
    public static final String USER_STATUS_LEAVE = "LEAVE";

    public static final String OS_TYPE = "ANDROID";
    public static String LANGUAGE_CODE;
    public static String NETWORK_COUNTRY_CODE;
    /**
     * These defaults equal what initServer sets for 상용, so code that never constructs
     * ArgoConstants still gets the same addresses, apart from any vcl.server override.
     */
    public static String API_SERVER_URL = "https://api.videoservice.example:443/api/";
    public static String FILESERVER_URL = "https://chat.videoservice.example";
    public static String FILESERVER_PORT = "8443";
    public static String VF_SERVER_URL = "";

    public static String OPENFIRE_URL = "chat.videoservice.example";
    public static String OPENFIRE_PORT = "5222";
    public static final String REGION_KOREA = "A4"; // 한국
    public static final String REGION_GLOBAL = "AG"; // 글로벌
    public static final String REGION_ALL = "AA"; //전체
    public static final String REGION_UNKNOWN = "A0"; //미등록(게스트)

    public static String LOGIN_TYPE;

    static final public String AGE_ALL = "00";//전체

    static final public String GENDER_NONE = "N"; // 알수없음
    static final public String GENDER_MALE = "M";
    static final public String GENDER_FEMALE = "F";
    static final public String GENDER_UNKNOWN = "U";
    static final public String GENDER_ALL = "A";//전체

    /**
     * Null until setMyCallNumber gets a non-empty value; amIHost returns false in the meantime.
     */
    public static String MY_CALL_NUMBER;
    public static String MY_TEAM_CALL_NUMBER;
    public static boolean SHOW_MYPROFILE_GENDER = false;

    public static int PRIVATE_CHAT_STATUS = -1;

    public static String TERMS_SERVICE_URL = "https://www.videoservice.example/home/termsOfService"; //이용약관
    public static String PRIVACY_POLICY_URL = "https://www.videoservice.example/home/privacyPolicy"; //개인정보정책
    public static String PROHIBITED_WORDS_LIST = "";
    public static String ACCESS_TOKEN;
    public static String CHAT_PASSWORD;
    public static String CONTENT_DOWNLOAD_PATH;
    public static String CONTENT_SHARE_PATH;
    public static String CONTENT_VIDEO_PATH;
    public static String DOWNLOAD_IMAGE_STORAGE_PATH;
    public static String DOWNLOAD_ITEM_STORAGE_PATH;
    /**
     * Only setMyUserInfo writes this field here, and it ignores null, so once set this class never
     * clears it.
     */
    public static UserInfo MY_USER_INFO = null;

    public static boolean USE_RECOMMENDED_VIDEO = true; //추천영상 기능 사용

    public static enum ServerType {상용, QC, 메가미트, 개발, 이중화테스트};
    /**
     * Chooses the address set in initServer; the switch there has one case for each of these five
     * constants.
     */
    public static ServerType SERVER_TYPE = ServerType.상용;


    public static boolean TEST_AUTO_MATCH = false;
    public static int CURRENT_CAMERA_FACING = 1;

    /**
     * True only for a non-null, non-empty number whose first character is Z or z: "Z100" and "z1"
     * give true, while "A100" and "" give false.
     */
    public static boolean isHost(String callNumber) {

        if (callNumber == null || callNumber.isEmpty()) {
            return false;
        }
        return callNumber.startsWith("Z") || callNumber.startsWith("z");
    }

    /**
     * Same rule as isHost with Y or y as the first character; DEFAULT_TEAM_CALL_NUMBER passes, for
     * example.
     */
    public static boolean isArgoTeam(String callNumber) {

        if (callNumber == null || callNumber.isEmpty()) {
            return false;
        }
        return callNumber.startsWith("Y") || callNumber.startsWith("y");
    }

    /**
     * Returns false until MY_CALL_NUMBER is set, because isHost rejects null.
     */
    public static boolean amIHost() {

        return isHost(MY_CALL_NUMBER);
    }

    /**
     * Every target field is static, so each new instance overwrites the settings for the whole
     * app. initServer ends by reapplying vcl.server, so the override survives construction.
     */
    public ArgoConstants() {

        CustomLog.d(TAG, "ARLAUNCH ArgoConstants onCreate ======================================");
        initFlavor();
        initServer();
    }

    public static enum TransFileSubType {
        TRANS_TYPE_IMAGE, TRANS_TYPE_VIDEO, TRANS_TYPE_AUDIO, TRANS_TYPE_FILE
    }

    public static enum MessageType {
        MESSAGE_TYPE_SYSTEM, MESSAGE_TYPE_CHAT, MESSAGE_TYPE_FILE, MESSAGE_TYPE_DIRECT, MESSAGE_TYPE_ADD_FRIEND, MESSAGE_TYPE_LIKE_IT, MESSAGE_TYPE_MARKETING, MESSAGE_TYPE_PRIVATE_CHAT
    }

    public static enum SystemMessageType {
        SYSTEM_TYPE_NOTICE, SYSTEM_TYPE_SUSPEND, SYSTEM_TYPE_ACCOUNT_REFRESH, SYSTEM_TYPE_TOKEN_REFRESH
    }

    public static enum AppEventType {
        RECOMMEND_VIDEO_LIST, RECOMMEND_VIDEO_PAY_DIRECT_CALL, FRIEND_PAY_DIRECT_CALL
    }


    public static enum DirectCallSubType {
        MESSAGE_TYPE_DIRECT_REQUEST, MESSAGE_TYPE_DIRECT_REJECT, MESSAGE_TYPE_DIRECT_CANCEL
    }

    public static enum FriendRequestSubType {
        REQ, RES_ACCEPT, RES_IGNORE, RECV, ACCEPT, IGNORE
    }

    public static enum LikeItSubType {
        ADDED
    }

    public static enum PrivateChatRequestSubType {
        REQ, RES_ACCEPT, RES_IGNORE, RECV, ACCEPT, IGNORE
    }

    /**
     * An else-if chain, so at most one branch runs; when no flag is true the fields keep their
     * initial values.
     */
    private void initFlavor() {

        if (isARGO) {
            ArgoConstants.APP_TYPE = "ARGO";
            ArgoConstants.TAG = "ARGO";
            ArgoConstants.USER_DB_NAME = "UserList.db";
            ArgoConstants.PRIVACY_POLICY_URL = "https://www.videoservice.example/home/privacyPolicy"; //개인정보정책
            ArgoConstants.TERMS_SERVICE_URL = "https://www.videoservice.example/home/termsOfService"; //이용약관
        } else if (isYaja) {
            ArgoConstants.APP_TYPE = "Yaja";
            ArgoConstants.TAG = "Yaja";
            // APP_TYPE is assigned on the line above, so the prefix is the new flavor name rather
            // than the previous one.
            ArgoConstants.USER_DB_NAME = APP_TYPE + "UserList.db";
            ArgoConstants.PRIVACY_POLICY_URL = "http://www.secondbrand.example/home/privacyPolicy"; //개인정보정책
            ArgoConstants.TERMS_SERVICE_URL = "http://www.secondbrand.example/home/termsOfService"; //이용약관
        } else if (isOnion) {
            ArgoConstants.APP_TYPE = "Orange";
            ArgoConstants.TAG = "Orange";
            ArgoConstants.USER_DB_NAME = APP_TYPE + "UserList.db";
            ArgoConstants.PRIVACY_POLICY_URL = "http://www.secondbrand.example/home/privacyPolicy"; //개인정보정책
            ArgoConstants.TERMS_SERVICE_URL = "http://www.secondbrand.example/home/termsOfService"; //이용약관
        } else if (isPeach) {
            ArgoConstants.APP_TYPE = "Peach";
            ArgoConstants.TAG = "Peach";
            ArgoConstants.USER_DB_NAME = APP_TYPE + "UserList.db";
            ArgoConstants.PRIVACY_POLICY_URL = "http://www.secondbrand.example/home/privacyPolicy"; //개인정보정책
            ArgoConstants.TERMS_SERVICE_URL = "http://www.secondbrand.example/home/termsOfService"; //이용약관
        } else if (isAZAview) {
            ArgoConstants.APP_TYPE = "AZAview";
            ArgoConstants.TAG = "AZAview";
            ArgoConstants.USER_DB_NAME = APP_TYPE + "UserList.db";
            ArgoConstants.PRIVACY_POLICY_URL = "http://www.thirdbrand.example/home/privacyPolicy"; //개인정보정책
            ArgoConstants.TERMS_SERVICE_URL = "http://www.thirdbrand.example/home/termsOfService"; //이용약관
        } else if (isGuroja) {
            ArgoConstants.APP_TYPE = "Guroja";
            ArgoConstants.TAG = "Guroja";
            ArgoConstants.USER_DB_NAME = APP_TYPE + "UserList.db";
            ArgoConstants.PRIVACY_POLICY_URL = "http://www.fourthbrand.example/home/privacyPolicy"; //개인정보정책
            ArgoConstants.TERMS_SERVICE_URL = "http://www.fourthbrand.example/home/termsOfService"; //이용약관
        }
    }


    /**
     * Declared after initFlavor, but static field initializers run in textual order, so these are
     * still set before the static block at the end calls applyLocalServer.
     */
    public static String FILESERVER_URL_OLD = "http://203.0.113.13";
    public static String FILESERVER_PORT_OLD = "9090";

    public void initServer() {
        // Each case sets the same eight fields, so changing SERVER_TYPE and constructing again
        // replaces the whole address set; OPENFIRE_PORT is "5222" in every case.
        switch (SERVER_TYPE) {
            case 상용:
                ArgoConstants.OPENFIRE_URL = "chat.videoservice.example";
                ArgoConstants.OPENFIRE_PORT = "5222";
                ArgoConstants.FILESERVER_URL_OLD = "http://203.0.113.13";
                ArgoConstants.FILESERVER_PORT_OLD = "9090";
                ArgoConstants.FILESERVER_URL = "https://chat.videoservice.example";
                ArgoConstants.FILESERVER_PORT = "8443";
                ArgoConstants.OAUTH_API_URL = "https://api.videoservice.example:443/oauth/token";
                ArgoConstants.API_SERVER_URL = "https://api.videoservice.example:443/api/";
                break;
            case QC:
                ArgoConstants.OPENFIRE_URL = "chat33.videoservice.example";
                ArgoConstants.OPENFIRE_PORT = "5222";
                ArgoConstants.FILESERVER_URL_OLD = "http://203.0.113.13";;
                ArgoConstants.FILESERVER_PORT_OLD = "9090";
                ArgoConstants.FILESERVER_URL = "http://chat33.videoservice.example";
                ArgoConstants.FILESERVER_PORT = "8443";
                ArgoConstants.OAUTH_API_URL = "https://api.videoservice.example:443/oauth/token";
                ArgoConstants.API_SERVER_URL = "https://api.videoservice.example:443/api/";
                break;

            case 메가미트:

                ArgoConstants.OPENFIRE_URL = "172.16.31.109";
                ArgoConstants.OPENFIRE_PORT = "5222";
                // Built from OPENFIRE_URL, so that field must be assigned first in this case; the
                // file server then shares the chat server's host on a different port.
                ArgoConstants.FILESERVER_URL_OLD = "http://" + ArgoConstants.OPENFIRE_URL;
                ArgoConstants.FILESERVER_PORT_OLD = "9090";
                ArgoConstants.FILESERVER_URL = "http://" + ArgoConstants.OPENFIRE_URL;
                ArgoConstants.FILESERVER_PORT = "8081";
                ArgoConstants.OAUTH_API_URL = "http://172.16.31.109:80/oauth/token";
                ArgoConstants.API_SERVER_URL = "http://172.16.31.109:80/api/";
                break;

            case 개발:
                ArgoConstants.OPENFIRE_URL = "203.0.113.138";
                ArgoConstants.OPENFIRE_PORT = "5222";
                ArgoConstants.FILESERVER_URL_OLD = "http://" + ArgoConstants.OPENFIRE_URL;
                ArgoConstants.FILESERVER_PORT_OLD = "9090";
                ArgoConstants.FILESERVER_URL = "http://" + ArgoConstants.OPENFIRE_URL;
                ArgoConstants.FILESERVER_PORT = "8082";
                ArgoConstants.OAUTH_API_URL = "https://dev.testserver.example/oauth/token";
                ArgoConstants.API_SERVER_URL = "https://dev.testserver.example/api/";
                break;

            case 이중화테스트:
                ArgoConstants.OPENFIRE_URL = "172.16.31.173";
                ArgoConstants.OPENFIRE_PORT = "5222";
                ArgoConstants.FILESERVER_URL_OLD = "http://" + ArgoConstants.OPENFIRE_URL;
                ArgoConstants.FILESERVER_PORT_OLD = "9090";
                ArgoConstants.FILESERVER_URL = "http://" + ArgoConstants.OPENFIRE_URL;
                ArgoConstants.FILESERVER_PORT = "8081";
                ArgoConstants.OAUTH_API_URL = "http://172.16.31.173:18080/oauth/token";
                ArgoConstants.API_SERVER_URL = "http://172.16.31.173:18080/api/";
                break;
            default:
                break;
        }
        // Runs last, so a vcl.server override replaces the addresses the switch just chose.
        applyLocalServer();
    }

    /**
     * Null or empty values are ignored and the previous number is kept. A valid number is also set
     * as the Crashlytics user id when that instance exists.
     */
    public static void setMyCallNumber(String callNumber) {

        if (StringUtils.isNotEmpty(callNumber)) {

            ArgoConstants.MY_CALL_NUMBER = callNumber;

            if (ArgoConstants.mFirebaseCrashlytics != null) {

                ArgoConstants.mFirebaseCrashlytics.setUserId(callNumber);
            }
        }
    }

    /**
     * Null is ignored, so the stored info is kept.
     */
    public static void setMyUserInfo(UserInfo userInfo) {

        if (userInfo != null) {
            ArgoConstants.MY_USER_INFO = userInfo;
        }
    }

    public static ArgoStateMgr getArgoStateMgr() {

        return ArgoStateMgr.getInstance();
    }

    /**
     * Must run with a Context before any of the five path fields are read; until then they are
     * null.
     */
    public static void initFilePath(Context context) {

        CustomLog.d(TAG, ">>>>>>> [initFilePath] Build.VERSION_CODES : " + Build.VERSION.SDK_INT);

        // From KitKat on, the path comes from the Context's app-specific external downloads
        // folder; older releases build the matching path by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            CONTENT_DOWNLOAD_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;
        } else {

            CONTENT_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "Android"
                    + File.separator + "data"
                    + File.separator + "com.quavonex.videocalllivechat"
                    + File.separator + "files"
                    + File.separator + "Download"
                    + File.separator;
        }

        // Has no trailing separator, unlike CONTENT_DOWNLOAD_PATH: with a download path D ending
        // in a separator, this gives D + ".share".
        CONTENT_SHARE_PATH = CONTENT_DOWNLOAD_PATH + ".share";
        // Sits under the internal cache directory and ends in a separator, giving the cache path +
        // "/argo/vcache/".
        CONTENT_VIDEO_PATH = context.getCacheDir().getAbsolutePath()
                + File.separator + "argo"
                + File.separator + "vcache"
                + File.separator;

        // Both paths sit under internal app storage, without a trailing separator.
        DOWNLOAD_IMAGE_STORAGE_PATH = context.getFilesDir().getAbsolutePath()
                + File.separator + "content";
        DOWNLOAD_ITEM_STORAGE_PATH = context.getFilesDir().getAbsolutePath()
                + File.separator + "ArgoItem";
    }


    /************ API server start ****************/
    public static String OAUTH_API_URL = "https://api.videoservice.example:443/oauth/token";

    /**
     * Outside services: the translation endpoint used by LoopJHelper.translateMessage and the root
     * URL given to the Vision client.
     */
    public static String TRANSLATE_URL = "https://translation.googleapis.com/language/translate/v2";
    public static String VISION_ROOT_URL = "https://vision.googleapis.com/";

    /**
     * The system property vcl.server, e.g. -Dvcl.server=http://127.0.0.1:8080, points the API,
     * OAuth, file, old file and chat server addresses and the two outside services at that one
     * local replacement. Without it every address stays as set above. Applied when the class
     * loads and again at the end of initServer.
     */
    private static void applyLocalServer() {
        String base = localServer();
        if (base == null) {
            return;
        }
        // URI.create throws IllegalArgumentException for malformed text; during class loading that
        // surfaces as ExceptionInInitializerError.
        java.net.URI uri = java.net.URI.create(base);
        API_SERVER_URL = base + "/api/";
        OAUTH_API_URL = base + "/oauth/token";
        FILESERVER_URL = uri.getScheme() + "://" + uri.getHost();
        FILESERVER_PORT = String.valueOf(uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80));
        // The old file server pair points at the same host and port, so code using either pair
        // reaches the replacement.
        FILESERVER_URL_OLD = FILESERVER_URL;
        FILESERVER_PORT_OLD = FILESERVER_PORT;
        OPENFIRE_URL = uri.getHost();
        TRANSLATE_URL = base + "/language/translate/v2";
        VISION_ROOT_URL = base + "/";
    }

    /**
     * The vcl.server value without a trailing '/', or null when it is not set.
     */
    private static String localServer() {
        String server = System.getProperty("vcl.server");
        if (server == null || server.isEmpty()) {
            return null;
        }
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    /**
     * An outside address, as a run should reach it: with vcl.server set, the same path and query on
     * the local replacement, which answers the ad service's configuration addresses with a plain
     * stand-in and no others, so other callers take their failure path; otherwise url itself.
     */
    public static String outsideUrl(String url) {
        // Without vcl.server the address is returned unchanged.
        String base = localServer();
        if (base == null) {
            return url;
        }
        java.net.URI uri = java.net.URI.create(url);
        // The scheme, host and port of url are dropped, and its raw, still percent-encoded path
        // and query are appended: a url with path /v1/a and query k=1 gives base + "/v1/a?k=1".
        return base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    static {
        // Placed after every static field initializer so that the override is applied last; placed
        // above later declarations such as TRANSLATE_URL, it would be overwritten by their initial
        // values.
        applyLocalServer();
    }
}
