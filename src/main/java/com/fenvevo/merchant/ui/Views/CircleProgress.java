package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills clockwise with the progress (0-100): the finished part in one colour, the rest in another. */
public class CircleProgress extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mFinishedColor = 0xFF0B5FD6;
    private int mUnfinishedColor = 0xFFC4CAD0;
    private int mProgress;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void setFinishedColor(int color) {
        mFinishedColor = color;
        invalidate();
    }

    public void setUnfinishedColor(int color) {
        mUnfinishedColor = color;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float sweep = 360f * mProgress / 100f;
        mPaint.setColor(mUnfinishedColor);
        canvas.drawArc(mBounds, -90 + sweep, 360 - sweep, false, mPaint);
        mPaint.setColor(mFinishedColor);
        canvas.drawArc(mBounds, -90, sweep, false, mPaint);
    }
}
