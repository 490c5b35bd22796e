/*
 * Shows the outcome of a booking request, passed in the intent as an integer result and a JSON
 * data string. A non-zero result or missing data shows a failure title with a message chosen from
 * the error code. Otherwise the optional slot and fare objects in the data become an estimated
 * pickup time, the time until then, and a fare line. OK just closes the screen.
 */
package com.cyridor.dispatch.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.jobs.SessionManager;
import app.util2.TimeFormatter;

import json.JsonException;
import json.JsonObject2;

import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import util.JsonMapper;

public class CreateJobResultActivity extends DriverAppActivity {

	DriverApp app;
	Button okButton;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		app = (DriverApp)getApplicationContext();
		setContentView(R.layout.activity_create_job_result);
		
		okButton = (Button)findViewById(R.id.act_cjr_ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A missing result defaults to 1, which counts as failure and maps to the unknown-error
		// message.
		int result = getIntent().getIntExtra("result", 1);
		String data = getIntent().getStringExtra("data");
		String title = "";
		String message = "";
		if (result != 0 || data == null) {
			title = getString(R.string.Failed);
			message = getString(getErrorMessageId(result));
		} else {
			try {
				title = getString(R.string.Status)+" OK";
				JsonObject2 root = new JsonObject2(data);
				final JsonObject2 slot = root.optJsonObject("slot");
				final JsonObject2 fareJson = root.optJsonObject("fare");
				if (slot!=null) {
					long timestamp = slot.getLong("ewhen");
					// The gap between ewhen and the server time is divided by 1000 to give the
					// seconds passed to the compact formatter.
					int duration = (int)(timestamp - SessionManager.currentServerTime())/1000;
					message += getString(R.string.Estimated_pickup)+": "+TimeFormatter.formatDateTime(timestamp)+"\n";
					message += getString(R.string.in_about)+": "+TimeFormatter.formatDurationCompact(duration)+"\n";
				}
				if (fareJson!=null) {
					FareQuote fare = JsonMapper.fromJson(fareJson, FareQuote.class);
					// Type 1 shows as a flat rate with the exact price; any other type shows as
					// taximeter, with ~ before the price.
					boolean fixed = fare.type == 1;
					String fareType = getString(fixed ? R.string.flat_rate : R.string.taxameter);
					message += fareType+": "+fare.currency+ (fixed ? " " : " ~")+fare.price;
				}
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}

		TextView titleView = (TextView)findViewById(R.id.act_cjr_result_tv);
		TextView msgView = (TextView)findViewById(R.id.act_cjr_status_tv);
		
		msgView.setText(title);
	    titleView.setText(message);

	}
	
	

	
	@Override
	public void onDestroy() {
		

		super.onDestroy();
	}
	
	

	/**
	 * Only the high 16 bits choose the message: 0x00040003 masks to 0x00040000, which is short
	 * notice, and any unlisted value falls to unknown.
	 */
	int getErrorMessageId(int errorCode) {
		switch (errorCode & 0xffff0000) {
		case 0x00010000: return R.string._booking_error_incompletejob;
		case 0x00040000: return R.string._booking_error_shortnotice;
		case 0x00050000: return R.string._booking_error_longnotice;
		case 0x00060000: return R.string._booking_error_routetoolong;
		case 0x00070000: return R.string._booking_error_noavailablevehicles;
		case 0x00080000: return R.string._booking_error_outsideoperatinghours;
		case 0x00090000: return R.string._booking_error_outsideservicearea;
		case 0x0f000000: return R.string._booking_error_invalid_pickup;
		default:
			return R.string._booking_error_unknown;
		}
	}
}
