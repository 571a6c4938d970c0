package com.quavonex.videocalllivechat.Others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Placeholder art for an image button: the image is a plain shape, and the view writes its
 * content description over it, so the button still says what it does. Button is the same for
 * an ImageButton.
 */
public class LabelImageView extends AppCompatImageView {

    public LabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLabel(this, canvas);
    }

    public static class Button extends AppCompatImageButton {

        public Button(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawLabel(this, canvas);
        }
    }

    /** Made once: views draw on the main thread only, and each draw sets what it uses. */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** White letters with a dark edge read on any colour; they shrink to fit the view. */
    static void drawLabel(View view, Canvas canvas) {
        CharSequence label = view.getContentDescription();
        if (label == null) return;
        String text = label.toString();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(14 * view.getResources().getDisplayMetrics().scaledDensity, view.getHeight() * 0.5f));
        float width = paint.measureText(text);
        if (width > view.getWidth() * 0.9f) paint.setTextSize(paint.getTextSize() * view.getWidth() * 0.9f / width);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(paint.getTextSize() / 6f);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);
    }
}
