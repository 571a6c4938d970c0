/*
 * Pans and pinch-zooms the image inside an ImageView by editing an android Matrix, and computes
 * width-fit and page-fit scales for it. onTouch rebuilds mMatrix from a snapshot taken when the
 * gesture starts. onTouch, setImageScale and setImageScroll each end with matrixTuning, which
 * clamps translation and scale before the matrix is handed to the view. The zoom mode and the
 * scroll offsets are static, so all instances share them. refresh, syncMatrix and setDefaultMatrix
 * use that shared mode to choose a fit or an explicit scale. The image size must be set before
 * fitting, because both fit scales divide by it.
 */
package com.quavonex.videocalllivechat.Others;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

public class FullImageViewZoomScroll {
    /**
     * These are marker values stored in mCurrentZoomScale, not scale factors. refresh, syncMatrix
     * and setDefaultMatrix compare against them with ==, and any other stored value is applied as
     * a literal scale.
     */
    private static final float WIDTH_FIT = 40.96f;
    private static final float PAGE_FIT = 81.92f;
    /**
     * Static, so every instance starts in page-fit mode and all instances see the last mode set.
     */
    private static float mCurrentZoomScale = PAGE_FIT;
    /**
     * Values of mMode. DRAG is set after the first finger and ZOOM after a second finger lands
     * more than 10 px away. Any lifted extra finger sets NONE.
     */
    private final int DRAG = 1;
    private final int NONE = 0;
    private final int ZOOM = 2;
    /**
     * Last offsets passed to setImageScroll, in unscaled image pixels; static like the zoom mode.
     */
    private static float mCurrentScrollX;
    private static float mCurrentScrollY;

    /**
     * Only setIsTablet changes this. When true, both fits keep scale 1 for an image already
     * smaller than the view, and replace a zero scale with 1.
     */
    private boolean mIsTablet = false;

    private Matrix mMatrix = new Matrix();
    /**
     * The scale bounds are enforced twice: setImageScale clamps to them, and matrixTuning rolls
     * back to the last tuned matrix when a pinch leaves them.
     */
    private final float mMaxZoomScale = 20f;
    private final PointF mMid = new PointF();
    private final float mMinZoomScale = 0.25f;
    private final ImageView mImgView;
    private int mMode = NONE;
    private float mOldDist = 1f;
    /**
     * mSavedMatrix is the gesture-start snapshot that every move is rebuilt from. mSavedMatrix2
     * holds the output of the last matrixTuning, which is used as a fallback when a result goes
     * out of range.
     */
    private final Matrix mSavedMatrix = new Matrix();
    private final Matrix mSavedMatrix2 = new Matrix();
    /**
     * mStart is the touch-down point, used for drag deltas. mMid is the pinch centre.
     */
    private final PointF mStart = new PointF();
    private int mImageWidth;
    private int mImageHeight;

    public FullImageViewZoomScroll(ImageView imgView) {
        mImgView = imgView;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public void setImageWidth(int mImageWidth) {
        this.mImageWidth = mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight(int mImageHeight) {
        this.mImageHeight = mImageHeight;
    }


    /**
     * Always returns true, so every event is consumed. Each MOVE restores the snapshot and applies
     * the total change since the gesture began, not an increment. For example, down at (100,100)
     * and a move to (130,90) gives translate(30,-10) on the snapshot.
     */
    public boolean onTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                mSavedMatrix.set(mMatrix);
                mStart.set(event.getX(), event.getY());
                mMode = DRAG;
                break;
            // mOldDist is updated even when the fingers are within 10 px. In that case the mode
            // stays as it was, usually DRAG.
            case MotionEvent.ACTION_POINTER_DOWN:
                mOldDist = spacing(event);
                if (mOldDist > 10f) {
                    mSavedMatrix.set(mMatrix);
                    midPoint(mMid, event);
                    mMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mMode = NONE;

                break;

            case MotionEvent.ACTION_MOVE:
                if (mMode == DRAG) {
                    mMatrix.set(mSavedMatrix);
                    mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
                } else if (mMode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        mMatrix.set(mSavedMatrix);
                        // Example: fingers 200 px apart at the start and 300 px now give scale 1.5
                        // about the midpoint, multiplied onto the snapshot's scale.
                        float scale = (newDist / mOldDist);
                        mMatrix.postScale(scale, scale, mMid.x, mMid.y);
                    }
                }
                break;
        }

        // This runs after every event, DOWN and UP included, so the image is re-clamped even
        // without movement.
        matrixTuning(mImageWidth, mImageHeight);
        mImgView.setImageMatrix(mMatrix);
        return true;
    }

    private boolean isImageSmallThanView() {
        return mImageWidth < mImgView.getWidth()
                && mImageHeight < mImgView.getHeight();
    }

    private boolean isImageWidthSmallThanViewWidth() {
        return mImageWidth < mImgView.getWidth();
    }

    /**
     * The scale is the measured view width divided by the image width; for example, a 1080 view
     * and a 2160 image give 0.5. A zero image width makes the float division infinite, which
     * setImageScale then clamps to 20.
     */
    public void setWidthFit() {
        setCurrentZoomScale(WIDTH_FIT);

        resetMatrix();

        final int VIEW_WIDTH = mImgView.getMeasuredWidth();
        float widthFitScale = ((float) VIEW_WIDTH / (float) mImageWidth);

        if (mIsTablet && (isImageWidthSmallThanViewWidth() || widthFitScale == 0)) {
            widthFitScale = 1.0f;
        }

        setImageScale(mImageWidth, mImageHeight, widthFitScale, true);
        // Scrolling to the origin makes the fit show the top-left edge. matrixTuning then centres
        // any axis that ends up smaller than the view.
        setImageScroll(0, 0);

    }

    public void setPageFit() {
        setCurrentZoomScale(PAGE_FIT);

        resetMatrix();

        final int VIEW_WIDTH = mImgView.getWidth();
        final int VIEW_HEIGHT = mImgView.getHeight();

        // Get value of ratio
        float imageWidth = (float) mImageWidth;
        float imageHeight = (float) mImageHeight;
        // NaN appears only for 0/0, for example a 0x0 image or an unlaid-out view. In that case
        // the scale stays 1.
        float ratioImage = imageWidth / imageHeight;
        float ratioView = (float) VIEW_WIDTH / (float) VIEW_HEIGHT;

        float pageFitScale = 1;

        if (!(Float.isNaN(ratioImage) || Float.isNaN(ratioView))) {
            // fit to whichever side limits the image
            if (ratioImage < ratioView) {
                pageFitScale = (float) VIEW_HEIGHT / (float) mImageHeight;
            } else {
                pageFitScale = (float) VIEW_WIDTH / (float) mImageWidth;
            }
        }

        if (mIsTablet && (isImageSmallThanView() || pageFitScale == 0)) {
            pageFitScale = 1.0f;
        }

        setImageScale(mImageWidth, mImageHeight, pageFitScale, true);
        setImageScroll(0, 0);

    }

    /**
     * Clamps the scale to the range 0.25 to 20 and writes it directly into the matrix, keeping the
     * existing translation. It also stores the given image size. At scale 1 or below the scroll is
     * reset to the origin.
     */
    public void setImageScale(int width, int height, float scale,
                              boolean testScroll) {
        float calScale = scale;
        if (scale < mMinZoomScale) {
            calScale = mMinZoomScale;
        }
        if (scale > mMaxZoomScale) {
            calScale = mMaxZoomScale;
        }

        float[] temp = new float[9];
        mMatrix.getValues(temp);
        mImageWidth = width;
        mImageHeight = height;
        temp[Matrix.MSCALE_X] = calScale;
        temp[Matrix.MSCALE_Y] = calScale;
        mMatrix.setValues(temp);
        matrixTuning(mImageWidth, mImageHeight);
        mImgView.setImageMatrix(mMatrix);

        if (calScale <= 1) {
            setImageScroll(0, 0);
        }
    }

    /**
     * The caller's Matrix object itself becomes mMatrix, so later edits here change that same
     * object. The stored zoom mode is then reapplied.
     */
    public void syncMatrix(Matrix matrix, int wImage, int hImage) {
        mImageWidth = wImage;
        mImageHeight = hImage;
        mMatrix = matrix;

        if (getCurrentZoomScale() == WIDTH_FIT) {
            setWidthFit();
        } else if (getCurrentZoomScale() == PAGE_FIT) {
            setPageFit();
        } else {
            setImageScale(wImage, hImage, getCurrentZoomScale(), true);
        }
    }

    /**
     * Clears all three matrices first, so neither an earlier pan nor the tuning fallback survives
     * before the stored mode is reapplied.
     */
    public void setDefaultMatrix(int wImage, int hImage) {
        resetMatrix();
        mImageWidth = wImage;
        mImageHeight = hImage;

        if (getCurrentZoomScale() == WIDTH_FIT) {
            setWidthFit();
        } else if (getCurrentZoomScale() == PAGE_FIT) {
            setPageFit();
        } else {
            setImageScale(wImage, hImage, getCurrentZoomScale(), true);
        }
    }

    private void resetMatrix() {
        mMatrix.reset();
        mSavedMatrix.reset();
        mSavedMatrix2.reset();
    }

    /**
     * An unchanged value does nothing and does not trigger a refresh.
     */
    public void restoreZoomScale(float zoomScale) {
        if (zoomScale != getCurrentZoomScale()) {
            setCurrentZoomScale(zoomScale);
            refresh();
        }
    }

    public void refresh() {
        if (getCurrentZoomScale() == WIDTH_FIT) {
            setWidthFit();
        } else if (getCurrentZoomScale() == PAGE_FIT) {
            setPageFit();
        } else {
            setImageScale(mImageWidth, mImageHeight, getCurrentZoomScale(),
                    true);
        }
    }

    /**
     * Offsets are in unscaled image pixels, so translation = -offset * scale. For example, offset
     * 100 at scale 2 gives translation -200, which matrixTuning may clamp further.
     */
    public void setImageScroll(float widthScroll, float heightScroll) {
        mCurrentScrollX = widthScroll;
        mCurrentScrollY = heightScroll;

        float dx = widthScroll;
        float dy = heightScroll;

        float[] temp = new float[9];
        mMatrix.getValues(temp);
        temp[Matrix.MTRANS_X] = -(dx * temp[Matrix.MSCALE_X]);
        temp[Matrix.MTRANS_Y] = -(dy * temp[Matrix.MSCALE_Y]);
        mMatrix.setValues(temp);
        matrixTuning(mImageWidth, mImageHeight);
        mImgView.setImageMatrix(mMatrix);
    }

    /**
     * Steps run in order. First, the right and bottom edges are kept from moving inside the view.
     * Next, a gap at the left or top falls back to the previous translation. Then an out-of-range
     * scale reverts to the last tuned values. Finally, an axis smaller than the view is centred,
     * overriding the earlier steps.
     */
    private void matrixTuning(final int W, final int H) {
        float[] temp = new float[9];
        float[] matrix2 = new float[9];
        mMatrix.getValues(temp);
        mSavedMatrix2.getValues(matrix2);
        // check scale and set to maxscale and min scale
        int viewWidth = mImgView.getWidth();
        int viewHeight = mImgView.getHeight();
        // Before layout the view reports zero size, so it is measured with unspecified specs to
        // get something to clamp against.
        if (viewWidth == 0 || viewHeight == 0) {
            mImgView.measure(0, 0);
            viewWidth = mImgView.getMeasuredWidth();
            viewHeight = mImgView.getMeasuredHeight();
        }
        mImageWidth = W;
        mImageHeight = H;
        float _h = temp[Matrix.MSCALE_Y] * mImageHeight;
        // _dw is the lowest allowed X translation. For example, a 1080 view and a 2000-wide image
        // at scale 1 give -920, so the right edge stays at or beyond the view edge.
        float _dw = viewWidth - temp[Matrix.MSCALE_X] * mImageWidth;
        float _dh = viewHeight - _h;

        if (temp[Matrix.MTRANS_X] < _dw) {
            temp[Matrix.MTRANS_X] = _dw;
        }
        if (temp[Matrix.MTRANS_Y] < _dh) {
            temp[Matrix.MTRANS_Y] = _dh;
        }
        // A gap at the left or top restores the last tuned translation, capped at 0.
        if (temp[Matrix.MTRANS_X] > 0.0f) {
            temp[Matrix.MTRANS_X] = Math.min(matrix2[Matrix.MTRANS_X], 0.0f);
        }
        if (temp[Matrix.MTRANS_Y] > 0.0f) {
            temp[Matrix.MTRANS_Y] = Math.min(matrix2[Matrix.MTRANS_Y], 0.0f);
        }
        if (temp[Matrix.MSCALE_X] > mMaxZoomScale
                || temp[Matrix.MSCALE_Y] > mMaxZoomScale) {
            temp[Matrix.MSCALE_X] = matrix2[Matrix.MSCALE_X];
            temp[Matrix.MSCALE_Y] = matrix2[Matrix.MSCALE_Y];
            temp[Matrix.MTRANS_X] = matrix2[Matrix.MTRANS_X];
            temp[Matrix.MTRANS_Y] = matrix2[Matrix.MTRANS_Y];
        }

        if (temp[Matrix.MSCALE_X] < mMinZoomScale
                || temp[Matrix.MSCALE_Y] < mMinZoomScale) {
            temp[Matrix.MSCALE_X] = matrix2[Matrix.MSCALE_X];
            temp[Matrix.MSCALE_Y] = matrix2[Matrix.MSCALE_Y];
            temp[Matrix.MTRANS_X] = matrix2[Matrix.MTRANS_X];
            temp[Matrix.MTRANS_Y] = matrix2[Matrix.MTRANS_Y];

        }
        final float _imgWidth = mImageWidth * temp[Matrix.MSCALE_X];
        final float _imgHeight = mImageHeight * temp[Matrix.MSCALE_Y];
        // Example: a 1080 view and a scaled width of 600 give an X translation of 240.
        if (_imgWidth < viewWidth) {
            temp[Matrix.MTRANS_X] = viewWidth / 2 - _imgWidth / 2;

        }
        if (_imgHeight < viewHeight) {
            temp[Matrix.MTRANS_Y] = viewHeight / 2 - _imgHeight / 2;
        }
        mMatrix.setValues(temp);
        mSavedMatrix2.set(mMatrix);
    }

    /**
     * Reads pointer indices 0 and 1, so it needs at least two pointers in the event.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    public synchronized void setCurrentZoomScale(float currentZoomScale) {
        mCurrentZoomScale = currentZoomScale;
    }

    public float getCurrentZoomScale() {
        return mCurrentZoomScale;
    }

    public void setIsTablet(boolean isTablet) {
        mIsTablet = isTablet;
    }

}
