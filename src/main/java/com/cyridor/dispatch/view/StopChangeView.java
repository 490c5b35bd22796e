/*
 * Shows two text blocks for a stop change, one for boarding stops and one for alighting stops,
 * each listing stop names with an optional phone number. setStops fills each block from its list
 * and hides a block whose list is empty.
 */
package com.cyridor.dispatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import json.JsonObject2;

import com.cyridor.dispatch.x.R;

import java.util.List;

public class StopChangeView extends FrameLayout {
	TextView inStopText;
	TextView outStopText;

	View inLayout;
	View outLayout;

	public StopChangeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StopChangeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_stop_change, this);
		inLayout = findViewById(R.id.in_layout);
		outLayout = findViewById(R.id.out_layout);
		inStopText = (TextView) findViewById(R.id.stop_in_tv);
		outStopText = (TextView) findViewById(R.id.stop_out_tv);
	}

	/**
	 * Joins the stops with newlines and adds ", phone" only when showPhone is set and the phone is
	 * non-empty. For example, stops A with phone 123 and B with phone "" give "A, 123\nB".
	 */
	private String buildStopText(List<JsonObject2> stops, boolean showPhone) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < stops.size(); i++) {

			JsonObject2 stop = stops.get(i);
			if (i != 0) {
				sb.append('\n');
			}
			sb.append(stop.getString("name"));

			String phone = stop.getString("phone");
			if (showPhone && !phone.isEmpty()) {
				sb.append(", ");
				sb.append(phone);
			}
		}
		return sb.toString();
	}

	public void setStops(List<JsonObject2> inStops, List<JsonObject2> outStops, boolean showPhone) {
		// An empty list leaves the old text in place, but the layout below is set to GONE, so that
		// stale text is never shown.
		if (!inStops.isEmpty()) {
			inStopText.setText(buildStopText(inStops, showPhone));
		}
		if (!outStops.isEmpty()) {
			outStopText.setText(buildStopText(outStops, showPhone));
		}

		inLayout.setVisibility(inStops.isEmpty() ? View.GONE : View.VISIBLE);
		outLayout.setVisibility(outStops.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
