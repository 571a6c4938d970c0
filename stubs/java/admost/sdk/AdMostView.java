// Stand-in for the AdMost ad SDK (admost.sdk, not served): ad services are not rebuilt; no ad is shown.
package admost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import admost.sdk.listener.AdMostViewListener;

/**
 * A banner or native ad zone. There is no ad network behind it, so every load reports no fill
 * to the listener on the main looper.
 */
public class AdMostView {
    /**
     * The code the SDK reports when no network has an ad for the zone.
     */
    public static final int AD_ERROR_NO_FILL = 400;

    private final AdMostViewListener listener;

    public AdMostView(Activity activity, String zoneId, int size, AdMostViewListener listener, AdMostViewBinder binder) {
        this.listener = listener;
    }

    public AdMostView(Activity activity, String zoneId, AdMostViewListener listener, AdMostViewBinder binder) {
        this(activity, zoneId, 0, listener, binder);
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail(AD_ERROR_NO_FILL);
                }
            }
        });
    }
}
