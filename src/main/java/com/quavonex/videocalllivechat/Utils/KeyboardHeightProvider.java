/*
 * Measures the on-screen keyboard height by showing a zero-width, full-height popup over the
 * activity's content view and reading how far the soft input shrinks it. The popup's window
 * resizes with the keyboard, and each global layout of its view recomputes a height and passes it
 * with the current orientation to the registered observer. Two fields, the map of content-view
 * bottoms and the stored negative offset, carry a correction across layouts. start must run once
 * the content view has a window token, and close drops the observer before dismissing.
 */
package com.quavonex.videocalllivechat.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.quavonex.videocalllivechat.R;

import java.util.HashMap;
import java.util.Map;

public class KeyboardHeightProvider extends PopupWindow {
    private Activity activity;
    private KeyboardHeightObserver observer;
    private View popupView;
    private View parentView;
    /**
     * Keyed by the content view's visible bottom, with the last raw height seen for that bottom as
     * the value; only its size is read, to tell whether one bottom or several have been seen.
     */
    private Map<Integer,Integer> parentSizeList = new HashMap();
    /**
     * Holds the last negative raw height, which happens when the popup frame's bottom lies below
     * the reported display height; later raw heights are shifted by it.
     */
    private int softKeySizeMinusValue = 0;
            
    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflator.inflate(R.layout.keyboard_popupwindow, null, false);
        setContentView(popupView);

        // ADJUST_RESIZE makes this popup's window shrink when the keyboard opens, and that shrink
        // is what handleOnGlobalLayout measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        parentView = activity.findViewById(android.R.id.content);
        
        // Zero width keeps the popup from covering the activity horizontally, while MATCH_PARENT
        // height lets its frame run the full screen height.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                handleOnGlobalLayout();
            }

        });

    }

    public void start() {

        // showAtLocation needs the parent's window token, so calling before the content view is
        // attached does nothing; the isShowing check makes repeated calls no-ops.
        if (!isShowing() && parentView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
                    
        }
    }

    public void close() {
        this.observer = null;
        dismiss();
    }


    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    private int getScreenOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void handleOnGlobalLayout() {

        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);

        Rect parentRect = new Rect();
        parentView.getWindowVisibleDisplayFrame(parentRect);

        int orientation = getScreenOrientation();
        // Example: display height 1920 and frame bottom 1200 give 720; a frame bottom of 2000
        // gives -80.
        int keyboardHeight = screenSize.y - rect.bottom;  
        parentSizeList.put(parentRect.bottom,keyboardHeight);  

        if(keyboardHeight < 0 ) {
            softKeySizeMinusValue = keyboardHeight;
        }

        // Example: raw -80 stores an offset of -80 and yields 0; a later raw 640 while the map
        // still holds one bottom yields 720, but with two or more bottoms it is passed on
        // unchanged.
        if(keyboardHeight < 0 || ( keyboardHeight > 0 && parentSizeList.size() == 1)) {
            keyboardHeight -= softKeySizeMinusValue;
        }

        if (keyboardHeight == 0) {
            notifyKeyboardHeightChanged(0, orientation);
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                notifyKeyboardHeightChanged(keyboardHeight, orientation);
            } else {
                notifyKeyboardHeightChanged(keyboardHeight, orientation);
            }
        }

    }

    private void notifyKeyboardHeightChanged(int height, int orientation) {
        // Before setKeyboardHeightObserver or after close the observer is null, so heights are
        // dropped.
        if (observer != null) {
            observer.onKeyboardHeightChanged(height, orientation);
        }
    }
}
