/*
 * Full-screen, non-cancelable screen that shows the user's remaining token count from shared
 * preferences and is closed by its back button in the title. The count is read once in onCreate,
 * so a change made while the dialog is open is not shown.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Utils;

public class ProfileSearchDialog extends BaseDialog {

    private Context mContext;
    private TextView mTokenCountTv;
    private ProfileSearchDialogListener mListener;

    public void setListener(ProfileSearchDialogListener mListener) {
        this.mListener = mListener;
    }

    public ProfileSearchDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
        setContentView(R.layout.dialog_profile_search);
        setCancelable(false);

        // The layout is set only when a window is present.
        if(getWindow() != null) {
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent(){
        findViewById(R.id.profile_search_title_back).setOnClickListener(v-> {
            dismiss();
        });

        // The stored int under pref_remain_token is shown as decimal text.
        int tokenCount = Utils.getSharedPrefInt(mContext.getString(R.string.pref_remain_token));
        mTokenCountTv = findViewById(R.id.profile_search_title_token_count);
        mTokenCountTv.setText(String.valueOf(tokenCount));
    }

    public interface ProfileSearchDialogListener {
        void onConfirm(String path);
    }
}
