/*
 * A LinearLayout that clips its own drawing to a rounded rectangle. onDraw rebuilds the path from
 * the current size on each draw.
 */
package com.quavonex.videocalllivechat.Others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RadiousLinearLayout extends LinearLayout {

    /**
     * Public and static, so changing it changes the corner radius of every instance at its next
     * draw.
     */
    public static float radious = 75.0f;

    RectF rect;    // rectangle for bounds
    Path clipPath; // for clip the canvas.

    public RadiousLinearLayout(Context context) {
        super(context);
    }

    public RadiousLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadiousLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A new Path and RectF are made per draw, so a size change is picked up without any extra
        // hook.
        clipPath = new Path();                              // new path
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());  // rect
        clipPath.addRoundRect(rect, radious, radious, Path.Direction.CW);   // rounded rect path
        canvas.clipPath(clipPath);                       // rounded rect clipped canvas
        super.onDraw(canvas);
    }
}
