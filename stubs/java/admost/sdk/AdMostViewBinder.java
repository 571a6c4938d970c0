// Stand-in for the AdMost ad SDK (admost.sdk, not served): ad services are not rebuilt; no ad is shown.
package admost.sdk;

/**
 * Which layout a native ad is inflated into. No ad is ever inflated here, so the ids of the
 * layout's parts are accepted and not kept.
 */
public class AdMostViewBinder {
    final int layoutId;

    private AdMostViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static class Builder {
        private final int layoutId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder attributionId(int id) {
            return this;
        }

        public Builder mainImageId(int id) {
            return this;
        }

        public Builder backImageId(int id) {
            return this;
        }

        public Builder privacyIconId(int id) {
            return this;
        }

        public Builder isRoundedMode(boolean rounded) {
            return this;
        }

        public AdMostViewBinder build() {
            return new AdMostViewBinder(layoutId);
        }
    }
}
