package com.ralnodor.levelmaker1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen joystick: a base circle and a knob that follows the finger within it. While the knob
 * is held away from the centre the listener is told at once and then every repeat interval; when
 * it is let go the knob returns to the centre and the listener is told distance 0.
 */
public class JoystickView extends View implements Runnable {

    public interface OnJoystickMoveListener {
        /**
         * @param angle Degrees clockwise from straight up (0 up, 90 right, 180 down, 270 left).
         * @param distance Distance of the knob from the centre, 0 to 100 percent of the base radius.
         * @param direction Nearest of eight directions, 1 (up) to 8 clockwise, or 0 at rest.
         */
        void onValueChanged(int angle, int distance, int direction);
    }

    private OnJoystickMoveListener listener;
    private long repeatInterval;
    // knob position relative to the centre
    private float knobX, knobY;
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setARGB(255, 80, 80, 80);
        knobPaint.setARGB(255, 230, 60, 60);
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        this.listener = listener;
        this.repeatInterval = repeatInterval;
    }

    private float baseRadius() {
        return Math.min(getWidth(), getHeight()) / 2F;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2F, cy = getHeight() / 2F;
        canvas.drawCircle(cx, cy, baseRadius(), basePaint);
        canvas.drawCircle(cx + knobX, cy + knobY, baseRadius() / 3F, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                knobX = event.getX() - getWidth() / 2F;
                knobY = event.getY() - getHeight() / 2F;
                double distance = Math.hypot(knobX, knobY);
                if (distance > baseRadius()) {
                    knobX *= baseRadius() / distance;
                    knobY *= baseRadius() / distance;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    removeCallbacks(this);
                    run();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(this);
                knobX = 0;
                knobY = 0;
                if (listener != null) {
                    listener.onValueChanged(0, 0, 0);
                }
                break;
        }
        invalidate();
        return true;
    }

    /** Tells the listener where the knob is, and again after the repeat interval. */
    @Override
    public void run() {
        int distance = (int) Math.round(100 * Math.hypot(knobX, knobY) / baseRadius());
        int angle = (int) Math.round((Math.toDegrees(Math.atan2(knobX, -knobY)) + 360) % 360);
        if (listener != null) {
            listener.onValueChanged(angle, distance, distance == 0 ? 0 : (angle + 22) / 45 % 8 + 1);
        }
        postDelayed(this, repeatInterval);
    }
}
