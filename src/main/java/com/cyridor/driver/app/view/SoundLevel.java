/*
 * Draws one filled circle centred in the view whose radius grows with a level value. setLevel
 * stores the raw level and moves the smoothed level halfway toward it, so repeated readings ease
 * the circle toward the new value. setLevels sets both values directly. Only the smoothed level
 * affects drawing, and each setter triggers a redraw.
 */
package com.cyridor.driver.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SoundLevel extends View {
    private Paint	paint;
    private float   rawLevel = 0;
    private float   smoothLevel = 0;
    private ArrayList<Float> history = new ArrayList<Float>();

    public SoundLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaint(context);
    }

    public SoundLevel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initPaint(context);
    }

    public void initPaint(Context context) {
        context.getResources();
        this.paint = new Paint();
        paint.setAntiAlias(true);
        // setFlags replaces all paint flags, leaving only anti-aliasing set.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Fill plus stroke, so the 2 px stroke widens the circle slightly beyond its computed
        // radius.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.parseColor("#ff8888"));
        paint.setStrokeWidth(2f);
    }

    public void setColor(int color) {
        this.paint.setColor(color);

    }

    public void setLevel(float rawLevel) {
        this.rawLevel = rawLevel;
        // Halfway smoothing: from 0 toward a steady raw level of 1 the smoothed value goes 0.5,
        // 0.75, 0.875 on successive calls.
        this.smoothLevel = this.interpolate(this.smoothLevel, rawLevel, 0.5f);
        this.invalidate();
    }

    public void setLevels(float rawLevel, float smoothLevel) {
        this.rawLevel = rawLevel;
        this.smoothLevel = smoothLevel;
        this.invalidate();
    }

    ArrayList<Float>    levels = new ArrayList<Float>();

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Level 0 gives a radius of height / 2.25 and level 1 gives half the width. Levels outside
        // 0..1 extrapolate past these limits. Example: in a 200 x 100 view, minr is 44.4, maxr is
        // 100, and level 0.5 gives 72.2.
        float minr = canvas.getHeight() / 2.25f;
        float maxr = canvas.getWidth() / 2f;
        float rawr = minr + (maxr-minr) * this.smoothLevel;

        canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, rawr, this.paint);
    }

    /**
     * Linear interpolation: mu 0 returns y1, mu 1 returns y2, and values in between blend the two.
     */
    float interpolate(float y1, float y2, float mu) {
        return(y1 + mu*(y2-y1));
    }
}
