/*
 * Tracks whether the app is logged in or logged out through one lazily created, process-wide
 * singleton, and refills missing session globals held in ArgoConstants. Callers switch the state
 * with setLogin and setLogout, and each activity then runs check on itself. While logged in, an
 * activity that is neither MainActivity nor flagged isMainSubActivity drops the state to logged
 * out. Empty session values are then restored from shared preferences, the local database, the
 * locale and the telephony service.
 */
package com.quavonex.videocalllivechat.Base;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class ArgoStateMgr {
    private enum AppState {
        STATE_LOGOUT, STATE_LOGIN
    }

    /**
     * Volatile, so the double-checked lock in getInstance hands other threads a fully constructed
     * instance.
     */
    private static volatile ArgoStateMgr argoStateMgr = null;
    private AppState mState = null;

    private ArgoStateMgr() {
        setState(AppState.STATE_LOGOUT);
    }

    public static ArgoStateMgr getInstance() {
        if (argoStateMgr == null) {
            synchronized (ArgoStateMgr.class) {
                if (argoStateMgr == null) {
                    argoStateMgr = new ArgoStateMgr();
                }
            }
        }

        return argoStateMgr;
    }

    /**
     * Treats an unset state as logged out, so isLogin stays false until setLogin is called.
     */
    private AppState getState() {
        if (mState == null) {
            mState = AppState.STATE_LOGOUT;
        }
        return mState;
    }

    private void setState(AppState argoState) {
        mState = argoState;
    }

    public void setLogin() {
        setState(AppState.STATE_LOGIN);
    }

    public void setLogout() {
        setState(AppState.STATE_LOGOUT);
    }

    public boolean isLogin() {
        return getState() == AppState.STATE_LOGIN;
    }

    /**
     * Synchronized on the instance, so concurrent checks cannot interleave the state change with
     * the refill of the shared globals. Every branch returns true.
     */
    public synchronized boolean check(BaseActivity activity) {
        AppState appState = getState();

        switch (appState) {
            case STATE_LOGIN: {
                if (!(activity.isMainSubActivity || activity instanceof MainActivity)) {
                    setState(AppState.STATE_LOGOUT);
                }
                // Runs even when the line above has just switched to logged out, so the globals
                // are still refilled for this activity.
                checkMandatoryValueAtLoginState(activity);
            }
            break;
            case STATE_LOGOUT:
            default: {
                if (!(activity.isMainSubActivity || activity instanceof MainActivity)) {
                }
            }
            break;
        }

        return true;
    }

    /**
     * Returns false at the first item it cannot find among the access token, call number and user
     * record, and skips the later steps. The call number must be restored before the user lookup
     * because the database is queried by it.
     */
    private boolean checkMandatoryValueAtLoginState(Activity activity) {
        if (StringUtils.isNullOrEmpty(ArgoConstants.ACCESS_TOKEN)) {
            return false;
        }

        String callNumber = null;
        if (StringUtils.isNullOrEmpty(ArgoConstants.MY_CALL_NUMBER)) {
            callNumber = Utils.getSharedPrefString("myUserCallNumber");
            if (StringUtils.isNullOrEmpty(callNumber)) {
                return false;
            }
            ArgoConstants.setMyCallNumber(callNumber);
        }

        if (ArgoConstants.MY_USER_INFO == null) {
            UserInfo userInfo = DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER);
            if (userInfo == null) {
                return false;
            }

            ArgoConstants.setMyUserInfo(userInfo);
        }

        if (StringUtils.isNullOrEmpty(ArgoConstants.LANGUAGE_CODE)) {
            ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();

            // Only Chinese gets the country appended: language zh with country TW yields zh-TW,
            // while other languages stay as the bare code.
            if ("zh".equals(ArgoConstants.LANGUAGE_CODE)) {
                ArgoConstants.LANGUAGE_CODE += "-" + Locale.getDefault().getCountry();
            }
        }

        if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
            // Takes the first non-empty value among the SIM country, the network country and the
            // locale country. Only the two telephony values are upper-cased.
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            ArgoConstants.NETWORK_COUNTRY_CODE = tm.getSimCountryIso().toUpperCase();
            if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
                ArgoConstants.NETWORK_COUNTRY_CODE = tm.getNetworkCountryIso().toUpperCase();
                if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
                    ArgoConstants.NETWORK_COUNTRY_CODE = Locale.getDefault().getCountry();
                }
            }
        }

        // If any one of the five paths is empty, initFilePath rebuilds them together.
        if (StringUtils.isNullOrEmpty(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_DOWNLOAD_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_SHARE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_VIDEO_PATH)) {
            ArgoConstants.initFilePath(activity);
        }

        return true;
    }
}
