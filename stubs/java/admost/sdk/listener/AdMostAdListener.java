// Stand-in for the AdMost ad SDK (admost.sdk, not served): ad services are not rebuilt; no ad is shown.
package admost.sdk.listener;

public interface AdMostAdListener {
    void onReady(String network, int position);

    void onShown(String network);

    void onClicked(String network);

    void onFail(int errorCode);

    void onDismiss(String network);

    void onComplete(String network);

    void onStatusChanged(int placementStatus);
}
