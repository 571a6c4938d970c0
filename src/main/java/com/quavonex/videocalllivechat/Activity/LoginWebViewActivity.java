/*
 * WebViewActivity variant that sets isMainSubActivity to false before the parent onCreate runs.
 */
package com.quavonex.videocalllivechat.Activity;

import android.os.Bundle;

public class LoginWebViewActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = false;
        super.onCreate(savedInstanceState);
    }
}
