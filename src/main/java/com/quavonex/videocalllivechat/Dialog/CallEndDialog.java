/*
 * Notice dialog on a transparent window that closes when its OK button is tapped or when the user
 * cancels it.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

public class CallEndDialog extends BaseDialog {
    Activity mActivity;

    public CallEndDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_call_end);
        // Stays null when the dialog is built from a context that is not an Activity.
        if(context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(true);

        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.dialog_call_end_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
