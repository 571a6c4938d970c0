// Stand-in for the AdMost ad SDK (admost.sdk, not served): ad services are not rebuilt; no ad is shown.
package admost.sdk.base;

import android.app.Activity;

/**
 * The settings init is given. Only the application id matters here.
 */
public class AdMostConfiguration {
    final String appId;

    private AdMostConfiguration(Builder builder) {
        appId = builder.appId;
    }

    public static class Builder {
        private final String appId;

        public Builder(Activity activity, String appId) {
            this.appId = appId;
        }

        /**
         * Warnings are shown only with ads; there are none here.
         */
        public Builder showUIWarningsForDebuggableBuild(boolean show) {
            return this;
        }

        public AdMostConfiguration build() {
            return new AdMostConfiguration(this);
        }
    }
}
