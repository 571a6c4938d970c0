// Stand-in for the AdMost ad SDK (admost.sdk, not served): ad services are not rebuilt; no ad is shown.
package admost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import admost.sdk.listener.AdMostAdListener;

/**
 * A full-screen ad zone. There is no ad network behind it, so every request reports no fill to
 * the listener on the main looper, and nothing is shown.
 */
public class AdMostInterstitial {
    private final AdMostAdListener listener;

    public AdMostInterstitial(Activity activity, String zoneId, AdMostAdListener listener) {
        this.listener = listener;
    }

    /**
     * Requests an ad; showWhenReady would show it at once if one came.
     */
    public void refreshAd(boolean showWhenReady) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail(AdMostView.AD_ERROR_NO_FILL);
                }
            }
        });
    }
}
