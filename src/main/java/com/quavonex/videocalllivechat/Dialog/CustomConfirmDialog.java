/*
 * Confirm/cancel dialog whose title, body, confirm label and cancel button are set by the caller
 * after construction. The outcome goes to one ConfirmDialogListener. The setters work before show
 * because the constructor inflates the layout. Confirm dismisses and then calls onConfirm, while
 * every route through cancel(), including the cancel button and the back key, calls onCancel.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

import org.jivesoftware.smack.util.StringUtils;

public class CustomConfirmDialog extends BaseDialog {

    private ConfirmDialogListener confirmDialogListener;

    public CustomConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm);

        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses dismiss rather than cancel, so confirming never also triggers onCancel.
                dismiss();
                if(confirmDialogListener != null)
                    confirmDialogListener.onConfirm();
            }
        });

        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }


    public void setTitleText(String title) {
        TextView titleView = (TextView) findViewById(R.id.dialog_title);

        // A null or empty title hides the view instead of leaving blank space; setContentText
        // follows the same rule.
        if(StringUtils.isNotEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(String string) {
        TextView confirmTextView = (TextView) findViewById(R.id.dialog_confirm);
        confirmTextView.setText(string);
    }

    public void setContentText(String string) {
        TextView contentView = (TextView) findViewById(R.id.dialog_content);
        if(StringUtils.isNotEmpty(string))
            contentView.setText(string);
        else
            contentView.setVisibility(View.GONE);
    }

    public void showCancelButton(boolean flag) {
        if(flag) {
            findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void addConfirmDialogListener(ConfirmDialogListener confirmDialogListener) {
        this.confirmDialogListener = confirmDialogListener;
    }

    @Override
    public void cancel() {
        super.cancel();
        if(confirmDialogListener != null) {
            confirmDialogListener.onCancel();
        }
    }

    public interface ConfirmDialogListener {
        void onConfirm();
        void onCancel();
    }
}
