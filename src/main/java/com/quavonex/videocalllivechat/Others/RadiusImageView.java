package com.quavonex.videocalllivechat.Others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Custom ImageView which is cropped into oval shapes.
 */
public class RadiusImageView extends AppCompatImageView {

    /**
     * Private static and shared. Far larger than half of an ordinary view side, so the corners
     * meet and give the oval shape.
     */
    private static float radious = 5000.0f;

    private RectF rect;    // rectangle for bounds
    private Path clipPath; // for clip the canvas.

    public RadiusImageView(Context context) {
        super(context);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadiusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        clipPath = new Path();                              // new path
        // Rebuilt on every draw so the clip follows size changes.
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());  // rect
        clipPath.addRoundRect(rect, radious, radious, Path.Direction.CW);   // rounded rect path
        // Clipping before super.onDraw limits the image to the shape.
        canvas.clipPath(clipPath);                       // rounded rect clipped canvas
        super.onDraw(canvas);
    }

}
