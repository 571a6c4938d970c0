// Stand-in for the AdMost ad SDK (admost.sdk, not served): ad services are not rebuilt; no ad is shown.
package admost.sdk.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import admost.sdk.listener.AdMostInitListener;

/**
 * Initialises without any ad network. Init completes when an application id is given and fails
 * without one; the result is posted to the main looper, as the SDK reports it.
 */
public class AdMost {
    private static final String TAG = "AdMost";

    /**
     * Status code given to onInitFailed when the configuration has no application id.
     */
    public static final int INIT_FAILED_NO_APP_ID = 1;

    private static AdMost instance;

    public static synchronized AdMost getInstance() {
        if (instance == null) {
            instance = new AdMost();
        }
        return instance;
    }

    public void init(final AdMostConfiguration config, final AdMostInitListener listener) {
        final boolean hasAppId = config != null && config.appId != null && !config.appId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (hasAppId) {
                    listener.onInitCompleted();
                } else {
                    listener.onInitFailed(INIT_FAILED_NO_APP_ID);
                }
            }
        });
    }

    /**
     * The SDK's test suite lists the configured ad networks; this stand-in has none.
     */
    public void startTestSuite() {
        Log.i(TAG, "test suite: no ad networks configured");
    }
}
