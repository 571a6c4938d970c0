// Stand-in for the AdMost ad SDK (admost.sdk, not served): ad services are not rebuilt; no ad is shown.
package admost.sdk;

public class AdMostManager {
    private static AdMostManager instance;

    public static synchronized AdMostManager getInstance() {
        if (instance == null) {
            instance = new AdMostManager();
        }
        return instance;
    }
}
