/*
 * Fragment base that, on creation, lets the host activity's content draw under the status bar and
 * makes that bar transparent.
 */
package com.quavonex.videocalllivechat.Base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quavonex.videocalllivechat.Utils.CustomLog;

/**
 * Base Fragment
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs for every subclass. These flags let content extend behind the status bar, and the
        // next line clears the bar's colour to 0, which is fully transparent ARGB.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(0);
    }

    public void setStatusBarColor(int color) {
        // Below API 21 nothing happens, because setStatusBarColor does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CustomLog.d("ARGO", "BaseFrag-ment setStatusBarColor : " + color);
            getActivity().getWindow().setStatusBarColor(color);
        }
    }
}
