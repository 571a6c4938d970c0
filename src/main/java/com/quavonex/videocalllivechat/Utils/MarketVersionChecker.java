package com.quavonex.videocalllivechat.Utils;

import com.quavonex.videocalllivechat.Base.ArgoConstants;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Looks up the version the store currently offers for a package. Blocking: call it off the main
 * thread.
 */
public class MarketVersionChecker {

    private static final String TAG = "MarketVersionChecker";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
    private static final int TIMEOUT_MS = 5000;

    private MarketVersionChecker() {
    }

    /**
     * The store's version name of packageName, or null when the store cannot be reached or shows
     * no version; the caller then skips the update prompt.
     */
    public static String getMarketVersion(String packageName) {
        try {
            Document doc = Jsoup.connect(ArgoConstants.outsideUrl(STORE_URL + packageName)).timeout(TIMEOUT_MS).get();
            Element version = doc.selectFirst("[itemprop=softwareVersion]");
            String text = version == null ? null : version.text().trim();
            return text == null || text.isEmpty() ? null : text;
        } catch (Exception e) {
            CustomLog.d(TAG, "getMarketVersion failed : " + e);
            return null;
        }
    }
}
