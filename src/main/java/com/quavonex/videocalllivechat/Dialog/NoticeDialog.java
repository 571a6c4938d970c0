/*
 * Shows HTML notice content in a WebView, with a check option to hide the notice for a day.
 * setHtmlData must be called before the dialog is first shown, because onCreate loads htmlData
 * only once. When the dialog is dismissed, the option's checked state decides whether the next
 * day's date is stored in shared preferences under pref_ignore_notice_date.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NoticeDialog extends BaseDialog {

    private CheckedTextView checkedTextView;
    private String htmlData;
    private final String TAG = "NoticeDialog";

    public NoticeDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_notice);
        Context mContext = getContext();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Width leaves getPx(20) pixels of margin, and height is 70 percent of the screen, e.g.
        // 1400 px on a 2000 px tall display.
        getWindow().setLayout(dm.widthPixels - getPx(20), (int) (dm.heightPixels * 0.7));
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent() {
        checkedTextView = findViewById(R.id.notice_visible_option);
        // CheckedTextView does not toggle on click by itself, so the listener flips its state.
        checkedTextView.setOnClickListener(v -> checkedTextView.setChecked(!checkedTextView.isChecked()));

        WebView webView = findViewById(R.id.notice_view);
        String ua = webView.getSettings().getUserAgentString();
        // Appends " ARGO_ANDROID" to the WebView's default user agent for content loaded in this
        // view.
        webView.getSettings().setUserAgentString(ua + " ARGO_ANDROID");
        // The string is loaded as UTF-8 HTML with an empty base URL.
        webView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", "");
        findViewById(R.id.notice_close).setOnClickListener(v-> {
            dismiss();
        });
    }

    public void setHtmlData(String data) {
        htmlData = data;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // checkedTextView is assigned in onCreate, so this check needs the dialog to have been
        // created before dismiss runs.
        if (checkedTextView.isChecked()) {
            Calendar cal = Calendar.getInstance();
            // Stores the date one day after now, formatted as yyyy-MM-dd in the default locale.
            cal.add(Calendar.DATE,1);
            Utils.putSharedPrefString(getContext().getString(R.string.pref_ignore_notice_date), new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
        }

    }
}
