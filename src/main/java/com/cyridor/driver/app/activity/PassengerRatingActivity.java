/*
 * Shows the passenger rating screen for one job passed as a JSON string in the "job" extra.
 * onCreate parses it into a Job and places PassengerRatingFragment in the container; any failure,
 * such as a missing or malformed extra, just closes the activity. On destroy the pending rating
 * manager is cleared.
 */
package com.cyridor.driver.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import app.screens.PassengerRatingFragment;

import json.JsonObject2;

import model.Job;

public class PassengerRatingActivity extends DriverAppActivity {

	private DriverApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passenger_rating);

		app = (DriverApp)getApplication();
		try {
			Intent intent = getIntent();
			Job job = new Job(new JsonObject2(intent.getStringExtra("job")));

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_container, PassengerRatingFragment.newInstance(job)).commit();
		} catch(Exception e) {
			finish();
		}
	}



	@Override
	protected void onDestroy() {
		// Runs however the activity ends, including after a parse failure, so the pending rating
		// is cleared even if it was never shown.
		app.getPendingRatingManager().clear();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
