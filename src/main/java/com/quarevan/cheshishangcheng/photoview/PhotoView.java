/*
 * Image view that, once enable() has been called, lets two fingers scale and rotate the picture.
 * Touch events go to a ScaleGestureDetector and to RotateGestureDetector, and both listeners apply
 * their change to one shared Matrix. The first change switches the view to matrix scaling,
 * starting from the matrix it is currently drawn with, so the picture does not jump. A gesture
 * that changed the image ends as a cancel instead of an up, so it does not count as a click.
 */
package com.quarevan.cheshishangcheng.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、旋转的图片，调用 enable() 后生效
 */
public class PhotoView extends ImageView {

    private boolean isEnable;
    private boolean isChanged;//本次触摸是否缩放或旋转过
    /**
     * Accumulates every scale and rotation; it is seeded from getImageMatrix only on the first
     * change, and later steps build on it.
     */
    private Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                startMatrix();
                // postScale multiplies onto the current matrix around the finger focus; for
                // example a factor of 1.1 enlarges the picture by 10% about the point between the
                // fingers.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
        mRotateDetector = new RotateGestureDetector(new OnRotateListener() {
            @Override
            public void onRotate(float degrees, float focusX, float focusY) {
                startMatrix();
                mMatrix.postRotate(degrees, focusX, focusY);
                setImageMatrix(mMatrix);
            }
        });
    }

    /**
     * 打开缩放
     */
    public void enable() {
        isEnable = true;
    }

    /**
     * 第一次变换时从当前显示的位置开始，改用矩阵显示
     */
    private void startMatrix() {
        isChanged = true;
        // Seeding mMatrix before the scale type changes keeps the current position and size; once
        // the type is MATRIX, later calls skip this step.
        if (getScaleType() != ScaleType.MATRIX) {
            mMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before enable() the view behaves as a plain ImageView.
        if (!isEnable) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new touch starts unchanged, so a plain tap after an earlier zoom still reaches
            // super as a click.
            isChanged = false;
        }
        if (event.getPointerCount() > 1) {
            //双指操作时不让父控件（ViewPager）抢走事件
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Both detectors see every event, so scaling and rotating can happen in one gesture.
        mScaleDetector.onTouchEvent(event);
        mRotateDetector.onTouchEvent(event);
        if (isChanged && event.getActionMasked() == MotionEvent.ACTION_UP) {
            //缩放或旋转过就不算点击
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        // Returning true even when super does not consume the event keeps this view receiving the
        // rest of the gesture.
        super.onTouchEvent(event);
        return true;
    }
}
