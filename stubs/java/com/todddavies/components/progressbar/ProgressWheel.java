/*
 * Colour and stroke width are fixed in code here, while the library's ProgressWheel reads its bar
 * colour and width from XML attributes.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ProgressWheel view: a ring that shows its progress, or a turning arc while it
 * spins.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean spinning;
    private int progress;
    private int angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(0xff33b5e5);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    /** Progress in degrees, 0 to 360. */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF bounds = new RectF(4, 4, getWidth() - 4, getHeight() - 4);
        if (spinning) {
            angle = (angle + 10) % 360;
            canvas.drawArc(bounds, angle, 90, false, paint);
            postInvalidateDelayed(50);
        } else {
            canvas.drawArc(bounds, -90, progress, false, paint);
        }
    }
}
