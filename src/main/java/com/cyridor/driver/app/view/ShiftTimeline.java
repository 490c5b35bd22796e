/*
 * Draws a timeline of events across a shift as white dots on one horizontal line, with consecutive
 * pairs of events joined by a line. setTimeline turns event times into x positions scaled to the
 * view's current width, and onDraw only renders those stored positions.
 */
package com.cyridor.driver.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class ShiftTimeline extends View {
	Paint paint = new Paint();
	
	public ShiftTimeline(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimensions(context);
	}
	
	public ShiftTimeline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDimensions(context);
	}
	
	float unitPx = 0;
	
	public void initDimensions(Context context) {
		// Base unit of 2 dp in pixels; the dot radius, stroke width and vertical offset all scale
		// from it.
		unitPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
	}

	public void setTimeline(long shift_start, long now, ArrayList<Long> events) {
		this.positions.clear();
		for (Long event : events) {
			// Events are divided by 1000 before being compared with shift_start and now, so they
			// must be in a unit 1000 times finer than the bounds, and now must be after
			// shift_start. Example: shift_start 0, now 100, event 50000 gives 50 / 100 = 0.5.
			float time = (float) (event / 1000 - shift_start) / (float) (now - shift_start);
			// Uses the width at call time: with width 400 the 0.5 above lands at x 200. Before
			// layout the width is 0, so every position is 0, and positions are not recomputed on
			// resize.
			this.positions.add(new Float(time * this.getWidth()));
		}
		this.invalidate();
	}
	
	private ArrayList<Float> positions = new ArrayList<Float>();
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float prev = 0;
		paint.setColor(Color.parseColor("#ffffff"));
		
		// Positions are taken in pairs: the first, third, ... open a segment and the next one
		// closes it. With [10, 50, 80] a line runs from 10 to 50 and 80 gets only a dot.
		boolean top = true;
		for (Float f : positions) {
			if (top) {
				prev = f;
			} else {
				paint.setStrokeWidth(unitPx/2);
				// Lines and dots sit three units above the vertical centre.
				canvas.drawLine(prev, canvas.getHeight()/2-unitPx*3, f, canvas.getHeight()/2-unitPx*3, paint);
			}
			
			canvas.drawCircle(f, canvas.getHeight()/2-unitPx*3, unitPx, paint);
			top = !top;
		}
	}
	
}
