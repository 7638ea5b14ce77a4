/*
 * Tracks the angle of the line from the first pointer to the second and reports the change since
 * the previous move to its listener, with the midpoint of those two pointers as the pivot.
 */
package com.quarevan.cheshishangcheng.photoview;

import android.view.MotionEvent;

/**
 * 双指旋转手势：两指连线转过的角度通过 OnRotateListener 回调
 */
class RotateGestureDetector {

    private OnRotateListener mListener;
    private float mPrevAngle;
    private boolean isRotating;

    RotateGestureDetector(OnRotateListener listener) {
        mListener = listener;
    }

    void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The start angle is taken when a second finger lands, so the first move reports
                // only the turn made since then.
                mPrevAngle = angle(event);
                isRotating = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isRotating && event.getPointerCount() > 1) {
                    float angle = angle(event);
                    // Example: going from 170 to -170 gives a raw difference of -340, which the
                    // wrap below turns into +20.
                    float degrees = angle - mPrevAngle;
                    //跨过 ±180 度时取较小的转角
                    if (degrees > 180) {
                        degrees -= 360;
                    } else if (degrees < -180) {
                        degrees += 360;
                    }
                    // Storing the new angle makes each callback a small step, which the caller
                    // adds onto its matrix.
                    mPrevAngle = angle;
                    mListener.onRotate(degrees, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends rotation; it starts again only on the next
                // ACTION_POINTER_DOWN.
                isRotating = false;
                break;
        }
    }

    private static float angle(MotionEvent event) {
        // atan2 returns -180 to 180 degrees, which is why a difference between two angles can need
        // wrapping.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
