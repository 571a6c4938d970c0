/*
 * Asks the user for a gender and a birth year, hides whichever input existGender and existBirth
 * mark as already known, and passes the result to InputGenderDialogListener.onConfirm. The
 * constructor sets the layout and makes the dialog non-cancelable, so the confirm button is the
 * only exit wired here. setListener is required before confirm is pressed, because the confirm
 * handler calls mListener directly.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

public class InputGenderDialog extends BaseDialog {

    private boolean existGender;
    private boolean existBirth;
    private String gender;
    private InputGenderDialogListener mListener;

    public InputGenderDialog(@NonNull Context context, boolean existGender, boolean existBirth) {
        super(context);
        setContentView(R.layout.dialog_input_gender);
        setCancelable(false);
        this.existGender = existGender;
        this.existBirth = existBirth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent() {
        final TextView textView = findViewById(R.id.join_birth);
        final RadioGroup radioGroup = findViewById(R.id.join_gender_view);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking any gender button enables confirm.
                findViewById(R.id.gender_confirm).setEnabled(true);
            }
        });

        if (existGender)
            radioGroup.setVisibility(View.GONE);
        if (existBirth)
            findViewById(R.id.join_birth_layout).setVisibility(View.GONE);

        // Tapping the birth field opens BirthYearSelectDialog, and the picked year replaces the
        // field's text.
        textView.setOnClickListener(v-> {
            BirthYearSelectDialog dialog = new BirthYearSelectDialog(getContext());
            dialog.setListener(year-> {
                textView.setText(year);
                // When the gender is already known its radio group is hidden, so picking a year is
                // what enables confirm.
                if (existGender)
                    findViewById(R.id.gender_confirm).setEnabled(true);
            });
            dialog.show();
        });

        findViewById(R.id.gender_confirm).setOnClickListener(v-> {
            // An empty birth field is reported as null rather than an empty string.
            String birth = textView.getText().toString().isEmpty()
                    ? null : textView.getText().toString();

            // If neither button is checked, for example when the radio group is hidden, gender
            // keeps its previous value, which is null at first.
            if (radioGroup.getCheckedRadioButtonId() == R.id.radio_gender_male) {
                gender = "male";
            } else if (radioGroup.getCheckedRadioButtonId() == R.id.radio_gender_female) {
                gender = "female";
            }
            mListener.onConfirm(gender, birth);
            dismiss();
        });
    }

    public void dismissDialog(View v) {
        dismiss();
    }

    public void setListener(InputGenderDialogListener listener) {
        this.mListener = listener;
    }

    public interface InputGenderDialogListener {
        void onConfirm(String gender, String age);
    }
}
