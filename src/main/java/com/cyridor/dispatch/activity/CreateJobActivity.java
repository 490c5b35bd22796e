/*
 * Lets a driver create a job whose pickup is the device's last known location. The driver picks a
 * destination in another activity, and picks an estimated duration and a passenger count from
 * dialogs, with optional passenger name and phone fields. The destination is held in zoneId and
 * selectedAddress, and wherever both are read, a zone found by zoneId is used before the address.
 * The duration follows the estimate from getDistanceToPickup, refreshed on location updates, until
 * the driver picks a different value. OK hands off to JobCreator, which resolves a pickup name,
 * builds and starts the Job, and closes with RESULT_OK.
 */
package com.cyridor.dispatch.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.geofence.ZoneRegion;
import app.util2.TimeFormatter;

import json.JsonException;
import json.JsonObject2;

import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResponse;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResult;
import com.cyridor.geo.data.MapsProxyMeta;

import model.ChatSettings;
import geo.GeoPoint;
import geo.GeoPoint2;
import model.Job;

import util.JsonMapper;

import maps.MapsCallback;

import geo.AddressInfo;
import geo.GeoUtils;
import gps.GpsSource;

public class CreateJobActivity extends DriverAppActivity implements GpsSource.GpsListener {

	private DriverApp app;
	View toLayout;
	Button zoneButton;
	Button durationButton;
	Button passengerCountButton;
	Button okButton;
	/**
	 * Choices shown by the duration dialog, rebuilt each time dialog 0 is created; the click
	 * handler multiplies the picked entry by 60 to get the value stored in duration.
	 */
	int[] durationOptions;	

	/**
	 * -1 means nothing has been chosen yet; any other id with no matching zone makes updateLabels
	 * show the no-zone text instead.
	 */
	int zoneId = -1;
	/**
	 * Last estimate from getDistanceToPickup, 0 when none could be made; onLocationChanged
	 * compares it with duration to tell whether the driver has overridden it.
	 */
	int destinationDuration = 0;
	/**
	 * Job duration in seconds, 1800 (30 minutes) until changed; OK is enabled only while it is
	 * positive.
	 */
	int duration = 1800;
	int passengerCount = 1;
	
	/**
	 * Free-form destination from the picker, read only when getZoneById finds no zone for zoneId.
	 */
	AddressInfo selectedAddress = null;
	
	DialogListener dialogListener = new DialogListener();
	/**
	 * Read once in onCreate; when false the name and phone fields are hidden and sendJob ignores
	 * them.
	 */
	boolean showPassengerDetails;
	View passengerDetails;
	EditText passengerName;
	EditText passengerPhone;
	
	
	/**
	 * Derives the button labels and the OK state purely from fields, so call it after any change
	 * to destination, duration or passenger count.
	 */
	private void updateLabels() {
		
		ZoneRegion zone = app.getZoneCheckInManager().getZoneById(zoneId);
		if (zone!=null) {
			zoneButton.setText(Integer.toString(zone.id)+", "+zone.name);
		} else if (selectedAddress!=null) {
			zoneButton.setText(selectedAddress.name);
		} else {
			zoneButton.setText((zoneId == -1) ? R.string.Select_destination : R.string.No_Zone);
		}
		
		if (duration>0) {
			durationButton.setText(TimeFormatter.formatDurationWords(duration));
		} else {
			durationButton.setText(R.string.estimate_duration);
		}
		
		passengerCountButton.setText(Integer.toString(passengerCount));
		
		okButton.setEnabled(duration>0);
	}		
	
	/**
	 * Every exit path ends with OK made clickable again; on the asynchronous lookup path this only
	 * happens once the callback has run.
	 */
	public class JobCreator {
		public void submit() {
			ChatSettings session = DriverApp.getInstance().getSessionManager().getSession();
			// Without a session nothing is sent, and OK is restored so the driver can retry.
			if (session==null) {
				okButton.setClickable(true);
				return;
			}
			
			Location location = app.getLocationService().getLastLocation();
			// With no fix the pickup is a default GeoPoint, and position.isValid below decides
			// whether an address lookup is attempted at all.
			GeoPoint position = location==null ? new GeoPoint() : new GeoPoint(location.getLongitude(), location.getLatitude());
			
			ZoneRegion zone = app.getZoneCheckInManager().findZoneAt(new GeoPoint2(position));
			
			
			// Pickup name used when the lookup is skipped, fails or returns nothing: the zone
			// containing the driver, otherwise the hailed string.
			String fallbackName;
			if (zone!=null) {
				fallbackName = Integer.toString(zone.id)+", "+zone.name;
			} else {
				fallbackName = app.getResources().getString(R.string.hailed);
			}
			
			if (position.isValid()) {
				MapsProxyMeta meta = DriverApp.getMapsProxyMeta("job-creator-from", session.proxyId);
				
				// The lookup is asynchronous, so sendJob runs later from onResult or onError, and
				// OK stays unclickable until then.
				DriverApp.getSharedState().requestTiles(
					position.lat, 
					position.lon, 
					meta, 
					new MapsCallback() {
					
						@Override
						public void onResult(MapsServiceResponse response) {
							if (response.results.size()>0) {
								// Only the first result's formatted address is used.
								MapsServiceResult result = response.results.get(0);
								sendJob(position,result.formatted_address);
							} else {
								sendJob(position, fallbackName);
							}
						}
				
						@Override
						public void onError(int errorCode, int statusCode, String body) {
							sendJob(position, fallbackName);
						}
					}
				);
			} else {
				sendJob(position, fallbackName);
			}
		}
		
		/**
		 * Builds the job from the activity's current fields at call time; on JsonException nothing
		 * is started and the activity stays open.
		 */
		void sendJob(GeoPoint pickup, String address) {
			try {
				Job job = new Job(-1L, 0, duration, pickup );
				
				// The name is taken from the field only when details are shown and the field is
				// non-empty; otherwise the unknown string is used.
				job.clientInfo.name = showPassengerDetails && passengerName.length()>0 ? passengerName.getText().toString() : app.getResources().getString(R.string.unknown);
				if (showPassengerDetails && passengerPhone.length()>0)
					job.clientInfo.phone = passengerPhone.getText().toString();
				
				job.details.from = pickup;
				job.details.fromName = address;
				job.details.price = 0.0f;
				job.details.duration = duration;
				ZoneRegion zone = app.getZoneCheckInManager().getZoneById(zoneId);	
				// With no destination, the job gets an empty point, the unknown name and a price
				// of 0.
				if (zone==null && selectedAddress == null) {
					job.details.toName = getResources().getString(R.string.unknown);
					job.details.to = new GeoPoint();
					job.details.price = 0.0f;
				} else {
					GeoPoint2 destination;
					if (zone!=null) {
						job.details.toName = Integer.toString(zone.id)+", "+zone.name;
						destination = zone.getCenterPoint();
					}
					else {
						job.details.toName = selectedAddress.name;
						destination = selectedAddress.coords;
					}
					job.details.to = destination.toGeoPoint();
					// The price estimate comes from the distance between the pickup and the zone
					// centre or the address coordinates.
					float distance = (float)GeoUtils.distance(pickup, job.details.to);
					job.details.price = GeoUtils.estimatePrice(distance);
				}
				// Extras carry the passenger count and a FareQuote of type 0, merged into whatever
				// extras the job already has.
				JsonObject2 fareInfo = new JsonObject2();
				fareInfo.putInt("passengers", passengerCount);
	
				FareQuote fareQuote = new FareQuote();
				fareQuote.type = 0;
		
				fareInfo.put("fare", JsonMapper.toJson(fareQuote));
	
				job.getExtras().merge(fareInfo);
				
				
				app.getDriverManager().startJob(job, null);

				setResult(RESULT_OK);
				finish();
			} catch (JsonException e) {
				e.printStackTrace();
			}
			// Also reached after finish and after a caught JsonException, so a failed attempt can
			// be retried.
			okButton.setClickable(true);
		}
	}
	
	public void onOkClicked() {
		// Blocks a second submission until JobCreator makes the button clickable again.
		okButton.setClickable(false);
		jobCreator.submit();
	}
	

	public void setDuration(int dur) {
		duration = dur;
		updateLabels();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the destination picker started from the zone button; a cancelled pick
		// leaves all state unchanged.
		if (requestCode==1 && resultCode==RESULT_OK) {
			zoneId = data.getIntExtra("zoneid", -1);
			// A negative id means an address was chosen, passed as JSON with name and coords; if
			// parsing fails the address is cleared. A non-negative id keeps any earlier address,
			// but it is only read when no zone is found.
			if (zoneId<0) {
				try {
					selectedAddress = new AddressInfo();
					JsonObject2 addressInfo = new JsonObject2(data.getStringExtra("address_json"));
					selectedAddress.name = addressInfo.getString("name");
					selectedAddress.coords = new GeoPoint2(addressInfo.getArray("coords"));
					destinationDuration = getDistanceToPickup();
				} catch (JsonException e) {
					selectedAddress = null;
					e.printStackTrace();
				}
			}
			destinationDuration = getDistanceToPickup();
			// A zero estimate (no fix or no destination) keeps the current duration; for example,
			// an estimate of 900 replaces the default 1800 with 900.
			duration = destinationDuration == 0 ? duration : destinationDuration;
			updateLabels();
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		app = (DriverApp)getApplicationContext();
		showPassengerDetails = app.getSessionManager().getSessionState().allowStreetPickClientInfo;
		setContentView(R.layout.activity_create_job);
		toLayout = findViewById(R.id.to_layout);
		
		zoneButton = (Button)findViewById(R.id.act_createjob_zone_btn);
		zoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateJobActivity.this, DriverApp.resolveClass(DestinationSelectActivity.class));
				
				startActivityForResult(intent, 1);
			}
		});
		
		passengerDetails = findViewById(R.id.passenger_details);
		passengerDetails.setVisibility(showPassengerDetails ? View.VISIBLE : View.GONE);
		
		passengerName = (EditText)findViewById(R.id.passenger_name);
		passengerPhone = (EditText)findViewById(R.id.passenger_phone);
		
		durationButton = (Button)findViewById(R.id.act_createjob_duration_btn);
		durationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog reuses a dialog it has already built; DialogListener removes dialog 0
				// when it closes, so its options are rebuilt with the latest estimate.
				showDialog(0);
			}
		});
		
		passengerCountButton = (Button)findViewById(R.id.act_createjob_passengercount_btn);
		passengerCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		
		findViewById(R.id.act_createjob_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		okButton = (Button)findViewById(R.id.act_createjob_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkClicked();
			}
		});
		
		
		
		// Registered here and removed in onDestroy, so location updates stop when the activity is
		// destroyed.
		app.getLocationService().addListener(this);
		
		// Restores what onSaveInstanceState wrote; the address point is rebuilt from separate
		// values, with longitude passed first as the GeoPoint constructor expects.
		if (icicle!=null) {
			zoneId = icicle.getInt("mSelectedZoneId");
			destinationDuration = icicle.getInt("mSelectedDestinationDuration");
			duration = icicle.getInt("mDuration");
			passengerCount = icicle.getInt("mPassengerCount");
			if (icicle.containsKey("mSelectedAddressName")) {
				selectedAddress = new AddressInfo();
				selectedAddress.name = icicle.getString("mSelectedAddressName");
				selectedAddress.coords = new GeoPoint2(new GeoPoint(icicle.getDouble("mSelectedAddressLon"), icicle.getDouble("mSelectedAddressLat")));
			}
		}
		
		updateLabels();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Resources resources = getResources();
		Dialog dialog = null;
		switch (id) {
		case 0:

			// Dividing by 60 puts the estimate in the same units as the array entries: 900 becomes
			// 15, which the item handler turns back into 900. Integer division drops the
			// remainder, so 950 also becomes 15.
			if (destinationDuration != 0) {
				// The destination estimate (in minutes) becomes the first option
				int[] values = resources.getIntArray(R.array.busy_duration);
				int[] durations = new int[values.length + 1];
				durations[0] = destinationDuration / 60;
				for (int i = 0; i < values.length; i++) {
					durations[i+1] = values[i];
				}
				durationOptions = durations;
			} else {
				
				durationOptions = resources.getIntArray(R.array.busy_duration);
			}
			CharSequence[] item = TimeFormatter.formatDurationsWords(durationOptions, 60);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Estimated_duration);
			builder.setItems(item, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					setDuration(durationOptions[item]*60);
				}
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			dialog = alert;
			dialog.setOnCancelListener(dialogListener);
			dialog.setOnDismissListener(dialogListener);
			break;
			
		case 1:
			
			// Item index i maps to count i+1, so the labels must stay in step with counts.
			final int[] counts = {1,2,3,4,5,6,7,8};
			CharSequence[] counts2 = {"1","2","3","4","5","6","7","8"};
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Passengers);
			builder.setItems(counts2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					passengerCount = counts[item];
					updateLabels();
				}
			});
			
			// Dialog 1 gets no DialogListener, so it is built once and then reused.
			builder.setCancelable(true);
			alert = builder.create();
			dialog = alert;
			break;
		}
		
		return dialog;
	}
	
	@Override
	public void onDestroy() {
		app.getLocationService().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mSelectedZoneId", zoneId);
		outState.putInt("mSelectedDestinationDuration", destinationDuration);
		outState.putInt("mDuration", duration);
		outState.putInt("mPassengerCount", passengerCount);
		if (selectedAddress!=null) {
			GeoPoint addressPoint = selectedAddress.coords.toGeoPoint();
			outState.putString("mSelectedAddressName", selectedAddress.name);
			outState.putDouble("mSelectedAddressLat", addressPoint.lat);
			outState.putDouble("mSelectedAddressLon", addressPoint.lon);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Removes dialog 0 on both cancel and dismiss, so the next showDialog(0) calls onCreateDialog
	 * again.
	 */
	class DialogListener implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			removeDialog(0);
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			removeDialog(0);
		}
	}

	/**
	 * Rounded distance from the last fix to the chosen zone centre or address, used as the
	 * duration estimate; 0 means no fix or no destination. For example, 120 becomes 300, while 0
	 * stays 0.
	 */
	int getDistanceToPickup() {
		final Location location = app.getLocationService().getLastLocation();
		ZoneRegion zone = app.getZoneCheckInManager().getZoneById(zoneId);
		if (location == null) {
			return 0;
		}
		final GeoPoint position = new GeoPoint(location.getLongitude(), location.getLatitude());
		final GeoPoint2 destination;
		if (zone != null) {
			destination = zone.getCenterPoint();
		} else if (selectedAddress != null){
			destination = selectedAddress.coords;
		} else {
			return 0;
		}
		int distance = (int)GeoUtils.roundMeters((float)GeoUtils.distance(position, destination.toGeoPoint()));
		// Short non-zero estimates are raised to the minimum
		if (distance!=0 && distance<300) {
			return 300;
		} else {
			return distance;
		}

	}
	
	/**
	 * Its methods read the activity's fields at submit time, so later edits to the form are
	 * reflected.
	 */
	JobCreator jobCreator = new JobCreator();
	
	@Override
	public void onGpsDisabled() {
	}

	@Override
	public void onLocationChanged(Location location) {
		// The estimate is followed only while duration still equals it, that is, until the driver
		// picks another value. At first they are 0 and 1800, so nothing changes until a
		// destination yields an estimate.
		if (destinationDuration == duration) {
			destinationDuration = getDistanceToPickup();
			duration = destinationDuration == 0 ? duration : destinationDuration;
			updateLabels();
		}
	}


}
