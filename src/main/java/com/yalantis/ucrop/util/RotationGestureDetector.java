/*
 * Turns a two-finger MotionEvent stream into a per-move rotation angle in degrees. onTouchEvent
 * records the first finger on ACTION_DOWN and the second on ACTION_POINTER_DOWN. On each
 * ACTION_MOVE it measures how far the line between the fingers turned since the last move, stores
 * that in angle and notifies the listener, which reads it through getAngle. Lifting either finger
 * clears its index and stops the updates.
 */
package com.yalantis.ucrop.util;

import android.support.annotation.NonNull;
import android.view.MotionEvent;

public class RotationGestureDetector {

    private RotationListener listener;

    private int firstPointerIndex, secondPointerIndex;

    private float firstX, firstY,
            secondX, secondY;
    private float angle;

    /**
     * Set on each finger down so that the first move afterwards reports 0 and only records
     * positions, which avoids a jump from stale coordinates.
     */
    private boolean firstTouch;

    public RotationGestureDetector(RotationListener listener) {
        this.listener = listener;
        firstPointerIndex = -1;
        secondPointerIndex = -1;
    }

    private float computeAngleDelta(float angle1, float angle2) {
        // -180 <= angle <= 180
        angle = angle2 % 360 - angle1 % 360;
        if (angle < -180.f) angle += 360.0f;
        else if (angle > 180.f) angle -= 360.0f;
        return angle;
    }

    // 计算两点者之间画的倾角，角度计算从正-X轴的角度，顺时针度增加
    private float calculateAngle(float fX1, float fY1, float sX1, float sY1, float fX2, float fY2, float sX2, float sY2) {
        float angle1 = (float) Math.atan2(fY1 - sY1, fX1 - sX1);
        float angle2 = (float) Math.atan2(fY2 - sY2, fX2 - sX2);

        return computeAngleDelta((float) Math.toDegrees(angle1), (float) Math.toDegrees(angle2));
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            /**
             * 第一掌 手指按下事件
             */
            case MotionEvent.ACTION_DOWN:
                // 第一个触摸点
                secondX = event.getX();
                secondY = event.getY();
                // 第一个触摸点 索引
                firstPointerIndex = event.findPointerIndex(event.getPointerId(0));
                // 角度
                angle = 0;
                firstTouch = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                firstX = event.getX();
                firstY = event.getY();
                // 转动平面 索引
                secondPointerIndex = event.findPointerIndex((event.getPointerId(event.getActionIndex())));
                // 角度
                angle = 0;
                firstTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Both indices must be set, and the event must still hold the second pointer's
                // index.
                if (firstPointerIndex != -1 && secondPointerIndex != -1 && event.getPointerCount() > secondPointerIndex) {
                    // 移动的 手指
                    float nfX = event.getX(firstPointerIndex);
                    float nfY = event.getY(firstPointerIndex);
                    // 旋转平面中心点
                    float nsX = event.getX(secondPointerIndex);
                    float nsY = event.getY(secondPointerIndex);

                    if (firstTouch) {
                        angle = 0;
                        firstTouch = false;
                    } else {
                        // The return value is dropped because computeAngleDelta has already
                        // written angle; the previous second-finger point is paired with the new
                        // second-finger point nsX, nsY.
                        calculateAngle(firstX, firstY, secondX, secondY, nsX, nsY, nfX, nfY);
                    }

                    if (listener != null) {
                        listener.onRotation(this);
                    }

                    // The new points become the baseline for the next move, so each callback sees
                    // only the change since the last event.
                    firstX = nsX;
                    firstY = nsY;
                    secondX = nfX;
                    secondY = nfY;
                }
                break;
            case MotionEvent.ACTION_UP:
                firstPointerIndex = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                secondPointerIndex = -1;
                break;
        }
        return true;
    }

    public interface RotationListener {
        boolean onRotation(RotationGestureDetector rotationDetector);
    }

    public static class SimpleRotationListener implements RotationListener {
        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            return false;
        }
    }
}
