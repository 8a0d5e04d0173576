/*
 * A round on-screen stick. While it is dragged it reports the knob's offset from the centre as
 * (nx, ny), each -1..1 with ny positive upwards; on release the knob returns and it reports 0, 0.
 */
package com.melvotia.anywhere;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JoystickView extends View {

    public interface OnMoveListener {
        void onMove(float nx, float ny);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMoveListener listener;
    private float knobX, knobY;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(0x553355FF);
        knobPaint.setColor(context.getColor(R.color.brand_primary));
    }

    public void setOnMoveListener(OnMoveListener l) {
        listener = l;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas c) {
        float r = radius();
        c.drawCircle(getWidth() / 2f, getHeight() / 2f, r, basePaint);
        c.drawCircle(getWidth() / 2f + knobX, getHeight() / 2f + knobY, r * 0.4f, knobPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float r = radius();
        if (r <= 0) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getX() - getWidth() / 2f, dy = e.getY() - getHeight() / 2f;
                // The knob stays inside the base circle.
                float len = (float) Math.hypot(dx, dy);
                if (len > r) {
                    dx = dx * r / len;
                    dy = dy * r / len;
                }
                knobX = dx;
                knobY = dy;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                report(dx / r, -dy / r);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = 0;
                knobY = 0;
                report(0, 0);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void report(float nx, float ny) {
        if (listener != null) listener.onMove(nx, ny);
    }
}
