/*
 * Dialog base that drops the title bar and converts dp to pixels for subclasses that size their
 * windows and lists.
 */
package com.quavonex.videocalllivechat.Base;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Base Dialog
 * dp to px 변환
 */
public class BaseDialog extends AppCompatDialog {
    private Context mContext;

    protected BaseDialog(Context context) {
        super(context);
        mContext = context;

        supportRequestWindowFeature( Window.FEATURE_NO_TITLE);
    }

    /**
     * Scales by the screen's horizontal physical dpi over the 160 dpi baseline, e.g. 80 dp at an
     * xdpi of 320 gives 160 px.
     */
    public int getPx(int dp)
    {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

}
