/*
 * Shows a full-screen countdown for an automatic status change, with a title picked by an integer
 * type and the whole seconds left until an end time read from the launching intent. While resumed
 * it listens to the status manager: refresh events redraw the countdown, and finish or cancel
 * events close the activity. Buttons and mapped hardware keys never close the screen themselves;
 * they send FINISH or CANCEL to the status manager and wait for the resulting event. When the
 * config is automatic, the abort button is hidden and the decline key finishes instead of
 * cancelling.
 */
package com.cyridor.driver.autostate.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import keymap.KeyAction;
import countdown.CountdownController;

public class AutoStateCountdownActivity extends DriverAppActivity implements CountdownController.CountdownListener {
	/**
	 * Codes 2, 3 and 31 each select a title; any other value leaves the title text unchanged.
	 */
	private int type;
	/**
	 * Absolute wall-clock time in milliseconds, compared against System.currentTimeMillis().
	 */
	private long countdownEnd;
	private TextView titleView;
	private TextView timeView;
	private Button abortButton;
	private Button nowButton;
	private DriverApp driverApp;

	private void refreshCountdown() {
		if (this.type == 2) {
			titleView.setText(R.string.auto_state_wait);
		} else if (this.type == 3) {
			titleView.setText(R.string.auto_state_pob);
		} else if (this.type == 31) {
			titleView.setText(R.string.auto_state_clearing);
		}

		// Clamped at zero and rounded up. 1500 ms left shows 2 and 1 ms shows 1, so the display
		// reads 0 only once the end time has passed.
		long millisLeft = this.countdownEnd - System.currentTimeMillis();
		if (millisLeft < 0) {
			millisLeft = 0;
		}
		int seconds = (int)Math.ceil(millisLeft / 1000.0);
		timeView.setText(Integer.toString(seconds));
	}

	public void cancelCountdown() {
		driverApp.getStatusManager().sendAction(CountdownController.CountdownAction.CANCEL);
	}

	public void finishNow() {
		driverApp.getStatusManager().sendAction(CountdownController.CountdownAction.FINISH);
	}

	@Override
	public void onCountdownEvent(CountdownController.CountdownListener.CountdownEvent event, Object item) {
		switch (event) {
		case REFRESHED_COUNTDOWN:
			this.refreshCountdown();
			break;
		// Both outcomes close the screen; which action happened is decided by the status manager.
		case FINISHED_COUNTDOWN:
		case CANCELLED_COUNTDOWN:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display awake for the countdown and turns off window animations.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setWindowAnimations(0);

		this.driverApp = (DriverApp) getApplicationContext();

		setContentView(R.layout.activity_auto_state_countdown);

		// The intent must carry extras. A missing "type" or "countdown" key reads as 0, which
		// gives no title or an immediate 0.
		this.type = this.getIntent().getExtras().getInt("type");
		this.countdownEnd = this.getIntent().getExtras().getLong("countdown");

		titleView = (TextView)this.findViewById(R.id.auto_state_countdown_title_text_view);
		timeView = (TextView)this.findViewById(R.id.auto_state_countdown_time_text_view);
		abortButton = (Button)this.findViewById(R.id.auto_state_countdown_abort_button);
		nowButton = (Button)this.findViewById(R.id.auto_state_countdown_now_button);

		abortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelCountdown();
			}
		});
		// Hidden in automatic mode, so the countdown can only be finished early, not aborted.
		abortButton.setVisibility(driverApp.getSessionManager().getDriverAppConfig().isAutomatic() ? View.GONE : View.VISIBLE);
		nowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishNow();
			}
		});

		// Fills the views once before any refresh event arrives.
		this.refreshCountdown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home are consumed so these keys cannot leave the countdown.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		DriverApp driverApp = (DriverApp) getApplication();
		// The key map can return several actions for one key; the first ACCEPT or DECLINE consumes
		// the key.
		for (KeyAction action : driverApp.getSessionManager().getKeyMap().getActions(keyCode, event)) {
			switch (action) {
			case ACCEPT:
				// Acts only on the first press and ignores repeats, but repeats are still consumed
				// by the return below.
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					finishNow();
				}
				return true;
			case DECLINE:
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					if (driverApp.getSessionManager().getDriverAppConfig().isAutomatic()) {
						finishNow();
					} else {
						cancelCountdown();
					}
				}
				return true;
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Paired with register in onResume, so countdown events reach the activity only while it
		// is in the foreground.
		this.driverApp.getStatusManager().unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		this.driverApp.getStatusManager().register(this);
		super.onResume();
	}
}
