package com.quavonex.videocalllivechat.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Releases what a destroyed screen's views still hold (drawables, listeners, children) so the
 * garbage collector can free them.
 */
public class RecycleUtils {

    private RecycleUtils() {
    }

    public static void recursiveRecycle(View root) {
        if (root == null) {
            return;
        }
        root.setBackground(null);
        // AdapterView refuses click listeners and removeAllViews.
        if (!(root instanceof AdapterView)) {
            root.setOnClickListener(null);
            root.setOnLongClickListener(null);
            root.setOnTouchListener(null);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
    }
}
