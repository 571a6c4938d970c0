// Stand-in for Unity Ads 3.x (com.unity3d.ads, not served): ad services are not rebuilt; no ad is shown.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * No ad service is behind it: no placement ever becomes ready, and a show request reports an
 * error to the listeners on the main looper without showing anything.
 */
public final class UnityAds {

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED, INVALID_ARGUMENT, SHOW_ERROR
    }

    private static final Set<IUnityAdsListener> listeners = new LinkedHashSet<>();
    private static boolean initialized;

    private UnityAds() {
    }

    public static synchronized void initialize(Activity activity, String gameId, boolean testMode) {
        if (activity == null || gameId == null || gameId.isEmpty()) {
            sendError(UnityAdsError.INVALID_ARGUMENT, "Unity Ads cannot be initialized without an activity and a game id");
            return;
        }
        initialized = true;
    }

    public static synchronized void addListener(IUnityAdsListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static synchronized void show(Activity activity, String placementId) {
        if (!initialized) {
            sendError(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized");
        } else {
            sendError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
        }
    }

    private static void sendError(final UnityAdsError error, final String message) {
        final IUnityAdsListener[] targets = listeners.toArray(new IUnityAdsListener[0]);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IUnityAdsListener listener : targets) {
                    listener.onUnityAdsError(error, message);
                }
            }
        });
    }
}
