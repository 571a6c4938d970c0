/*
 * Full-screen, transparent, non-cancelable loading overlay that dims what is behind it and turns
 * the back key into press-twice-to-exit. The context passed in must be an Activity, because a
 * second back press casts it in order to finish the task.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Utils;

public class LoadingDialog extends BaseDialog {
    /**
     * Zero means no earlier press, so the first press always produces a gap far above the limit.
     */
    private long backPressedTime = 0;
    Context mContext;

    public LoadingDialog(Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 0.3 darkens the content behind the window by 30 percent.
        layoutParams.dimAmount = 0.3f;
        getWindow().setAttributes(layoutParams);

    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        long gap = currentTime - backPressedTime;
        // Presses at t and t+1500 ms finish every activity in the affinity and then kill the
        // process; a wider gap, or a negative gap if the clock went back, only records the time
        // and shows the hint toast.
        if (0 <= gap && 2000 >= gap) {
            ((Activity) mContext).finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            backPressedTime = currentTime;
            Utils.showSimpleToast(mContext, R.string.LN_ETC_BACK, Toast.LENGTH_SHORT);
        }
    }

    public void setBackGroundColor(int color) {
        findViewById(R.id.loading_container).setBackgroundColor(color);
    }

    public void setProgressVisibility(boolean visible) {
        findViewById(R.id.progress_wheel).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
