/*
 * Shows the page named by the "url" intent extra in a WebView, and closes on Back instead of
 * stepping through the page history.
 */
package com.quavonex.videocalllivechat.Activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.R;

public class WebViewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
        setContentView(R.layout.activity_webview);
        if (getIntent() == null) {
            finish();
        }
        String url = getIntent().getStringExtra("url");


        WebView webView = (WebView) findViewById(R.id.webview);
        // With a plain WebViewClient set, links the user follows load inside this WebView instead
        // of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        webView.setVisibility(View.VISIBLE);

    }

    /**
     * Finishes right away, even if the WebView has pages to go back to.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
