/*
 * Shows a warning with a countdown that locks the OK button until the time runs out. The
 * constructor sets the layout and calls onCreate itself, and setWarningTime then stores the
 * seconds and shows them as MM:SS. show() locks the button and starts a one-second Timer whose
 * task posts to the Activity's UI thread and counts the shared mWarningTime down. At zero it
 * unlocks the button, replaces the time with a confirm label and stops the timer.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

import java.util.Timer;
import java.util.TimerTask;

public class WarningDialog extends BaseDialog {
    /**
     * Seconds left; written by setWarningTime and decremented by the timer task on the UI thread.
     */
    public int mWarningTime = 0;
    /**
     * Set only when the context is an Activity; the timer and okBtnSetEnabled use it for
     * runOnUiThread, strings and drawables.
     */
    public Activity mActivity;


    private TextView dialog_warning_time;

    public WarningDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_warning);

        if (context instanceof Activity) {
            mActivity = (Activity)context;
        }

        // onCreate is called directly here, so the OK listener and time view are in place before
        // setWarningTime or show().
        onCreate(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable: the back key and outside touches don't close it, which leaves the OK
        // button as the way out.
        setCancelable(false);

        dialog_warning_time = (TextView) findViewById(R.id.dialog_warning_time);

        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.dialog_warning_ok_btn).setOnClickListener(v -> dismiss());
    }


    public void setWarningTime(int time, boolean isReport) {
        mWarningTime = time;

        setTimeText(time);
    }

    public void setTimeText(int time) {

        String strTime;
        // For example, 125 seconds gives 02 and 05, shown as 02:05; times of 100 minutes or more
        // just widen the minute field.
        String minText = String.format("%02d", time / 60);
        String secText = String.format("%02d", time % 60);

        strTime = minText + ":" + secText;

        if (dialog_warning_time != null)
            dialog_warning_time.setText(strTime);
    }

    @Override
    public void show() {
        super.show();

        // Each show() locks the button again and starts a new Timer that counts from the current
        // mWarningTime.
        okBtnSetEnabled(false);
        startTimer();
    }

    private void startTimer() {
        Timer timer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With mWarningTime 3, the ticks at 0, 1 and 2 seconds show 00:03, 00:02
                        // and 00:01, and the tick at 3 seconds unlocks the button.
                        try {
                            if (mWarningTime > 0) {
                                setTimeText(mWarningTime);
                                mWarningTime--;
                            } else {
                                okBtnSetEnabled(true);
                                TextView timeText = ((TextView)findViewById(R.id.dialog_warning_time));
                                timeText.setText(mActivity.getString(R.string.LN_CONFIRM));
                                timer.cancel();
                            }
                        } catch(NullPointerException e) {
                            // A NullPointerException on the UI thread, such as from a missing
                            // view, stops the timer rather than letting it fire again.
                            timer.cancel();
                        }
                    }
                });
            }
        };

        // Fires with no delay, then every 1000 ms; each run only posts work to the UI thread.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Enabling also swaps in the enabled background and hides the lock image; disabling does the
     * reverse.
     */
    public void okBtnSetEnabled(boolean b) {
        if (b) {
            findViewById(R.id.dialog_warning_ok_btn).setEnabled(true);
            findViewById(R.id.dialog_warning_ok_btn).setBackground(mActivity.getResources().getDrawable(R.drawable.bg_warning_btn_enable));

            findViewById(R.id.dialog_warning_lock_img).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.dialog_warning_ok_btn).setEnabled(false);
            findViewById(R.id.dialog_warning_ok_btn).setBackground(mActivity.getResources().getDrawable(R.drawable.bg_warning_btn));

            findViewById(R.id.dialog_warning_lock_img).setVisibility(View.VISIBLE);
        }
    }
}
