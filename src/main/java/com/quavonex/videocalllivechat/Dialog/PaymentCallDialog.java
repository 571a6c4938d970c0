/*
 * Full-screen, transparent, non-cancelable prompt with reject and connect buttons that run
 * cancelListener or okListener and then dismiss. Either listener may be null, in which case its
 * button only closes the dialog. The window setup runs in onCreate, after super.onCreate.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

public class PaymentCallDialog extends BaseDialog {
    Activity mActivity;
    BaseActivity.DoneListener okListener, cancelListener;

    public PaymentCallDialog(Context context, BaseActivity.DoneListener okListener, BaseActivity.DoneListener cancelListener) {
        super(context);
        setContentView(R.layout.dialog_payment_call);

        // mActivity stays null when the context is not an Activity.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

        this.okListener = okListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // With cancel disabled, the back key and touches outside cannot close the dialog, so only
        // the two buttons can.
        setCancelable(false);
        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.btn_directcall_reject).setOnClickListener(v -> {
            // The listener runs before dismiss, while the dialog is still showing.
            if(cancelListener != null) {
                cancelListener.done();
            }
            dismiss();
        });
        findViewById(R.id.btn_directcall_connect).setOnClickListener(v -> {
            if(okListener != null) {
                okListener.done();
            }
            dismiss();
        });
    }
}
