package com.quavonex.videocalllivechat.Utils;

import android.net.Uri;

import com.facebook.common.util.UriUtil;

import java.io.File;

/**
 * Uris in the forms Fresco's image pipeline loads: file:// for local files, res:// for drawables.
 */
public class FrescoUtil {

    private FrescoUtil() {
    }

    public static Uri getFrescoUriFromFile(String path) {
        return UriUtil.getUriForFile(new File(path));
    }

    public static Uri getFrescoUriFromFile(String dir, String name) {
        return UriUtil.getUriForFile(new File(dir, name));
    }

    public static Uri getFrescoUriFromResource(int resId) {
        return UriUtil.getUriForResourceId(resId);
    }
}
