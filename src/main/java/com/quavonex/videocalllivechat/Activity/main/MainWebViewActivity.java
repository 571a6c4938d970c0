/*
 * Opens the inherited web view screen with isMainSubActivity set before the base onCreate runs.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.os.Bundle;

import com.quavonex.videocalllivechat.Activity.WebViewActivity;

public class MainWebViewActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
    }
}
