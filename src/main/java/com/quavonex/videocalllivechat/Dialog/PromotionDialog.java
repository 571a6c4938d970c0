/*
 * Non-cancelable promotional message on a transparent window. The cancel button runs doneListener,
 * if one was given, and then dismisses, while OK only dismisses. The layout is set in the
 * constructor, so setText works right after construction.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

public class PromotionDialog extends BaseDialog {
    Activity mActivity;
    BaseActivity.DoneListener doneListener;

    public PromotionDialog(Context context, BaseActivity.DoneListener doneListener) {
        super(context);
        setContentView(R.layout.dialog_promotion);

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

        this.doneListener = doneListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);
        initComponent();
    }

    private void initComponent() {
        // Only the cancel button triggers the listener.
        findViewById(R.id.dialog_promotion_cancel_btn).setOnClickListener(v -> {
            if(doneListener != null) {
                doneListener.done();
            }
            dismiss();
        });
        findViewById(R.id.dialog_promotion_ok_btn).setOnClickListener(v -> dismiss());
    }

    /**
     * Works on a newly built dialog, because the constructor already set the content view.
     */
    public void setText(String msg) {
        ((TextView)findViewById(R.id.dialog_promotion_msg_tv)).setText(msg);
    }
}
