package com.quavonex.videocalllivechat.Utils.Kakao;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;

/**
 * The application object. It applies the flavor and server settings once per process and keeps
 * track of the activity in the foreground.
 */
public class GlobalApplication extends Application {

    private static volatile GlobalApplication instance;
    private static volatile Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The constructor runs initFlavor and initServer, which set the shared static fields.
        new ArgoConstants();
        CustomLog.d(ArgoConstants.TAG, "ARLAUNCH GlobalApplication onCreate");

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                clearCurrentActivity(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                clearCurrentActivity(activity);
            }
        });
    }

    /**
     * Only the activity that is recorded is cleared, so a late pause of a previous screen does
     * not wipe the one that has just resumed.
     */
    private static void clearCurrentActivity(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * The resumed activity, or null while no activity of the app is in the foreground.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Default picture for a gender code: "M" the male picture, "F" the female one, and any other
     * code (U, N or null) the neutral photo placeholder.
     */
    public static int getDefaultProfileResId(String genderCode) {
        if (ArgoConstants.GENDER_MALE.equals(genderCode)) {
            return R.drawable.icon_male;
        } else if (ArgoConstants.GENDER_FEMALE.equals(genderCode)) {
            return R.drawable.icon_female;
        }
        return R.drawable.img_photo;
    }

    /**
     * Large and round variants of the default picture. The app ships one picture per gender, and
     * the views that show it scale and round it themselves, so every variant resolves to that
     * picture.
     */
    public static int getDefaultProfileResId(String genderCode, boolean isLarge, boolean isRound) {
        return getDefaultProfileResId(genderCode);
    }
}
