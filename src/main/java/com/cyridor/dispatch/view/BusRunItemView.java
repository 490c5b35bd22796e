/*
 * Inflates one row of the bus-run list and paints it from a BusRunItem: the label always goes in
 * the time field, and the row shows either an active (green) or inactive (red) state depending on
 * the booking counts. The three constructors all end in init, so the child views are looked up
 * once after inflation and reused by each bindItem call.
 */
package com.cyridor.dispatch.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.adapters.BusRunAdapter.BusRunItem;

import com.cyridor.dispatch.x.R;

import bus.BookingLocation;

public class BusRunItemView extends FrameLayout {

	private TextView timeTextView;
	private TextView maxTextView;
	private TextView totalTextView;
	View activeView;
	View inactiveView;

	public BusRunItemView(Context context) {
		super(context);
		init(context);
	}

	public BusRunItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public BusRunItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.item_bus_run, this);
		timeTextView = (TextView)findViewById(R.id.item_busrun_time);
		maxTextView = (TextView)findViewById(R.id.item_busrun_max_tv);
		totalTextView = (TextView)findViewById(R.id.item_busrun_total_tv);
		activeView = findViewById(R.id.item_busrun_active);
		inactiveView = findViewById(R.id.item_busrun_inactive);
	}

	/**
	 * A row is active only when the item carries a BookingLocation with total > 0, for example
	 * total 3 and maxTotal 8 shows "3" and "8" on a green background. A null location or total 0
	 * gives the red background, and the count fields are left holding whatever text they had
	 * before. INVISIBLE rather than GONE keeps both indicator views taking up layout space, so the
	 * row keeps its size in either state.
	 */
	public void bindItem(BusRunItem item) {
		timeTextView.setText(item.label);
		boolean active = false;
		BookingLocation loc = item.item;
		if(loc != null && loc.total > 0) {
			active = true;
			totalTextView.setText(Integer.toString(loc.total));
			maxTextView.setText(Integer.toString(loc.maxTotal));
			setBackgroundResource(R.drawable.vehicleinfo_listitem_green_bg);
		} else {
			setBackgroundResource(R.drawable.vehicleinfo_listitem_red_bg);
		}
		activeView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
		inactiveView.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
	}
}
