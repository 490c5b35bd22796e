/*
 * Registers each activity with the application's activity tracker, keeps it in the pending rating
 * manager's list while it lives, sends the mapped alarm key to the alarm controller, and shows the
 * finish-job confirmation. onResume moves the activity to the end of that list and onDestroy takes
 * it out. The finish dialog pauses an active quanetro trip, works out whether the fare is hidden
 * and whether to ask for capture confirmation, and hands both to the cashier payment manager on
 * OK.
 */
package com.cyridor.driver.app.context;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import keymap.KeyAction;

import java.util.HashMap;

import model.Job;

import app.jobs.AlarmController;

import ob.ActivityLifecycleHandler;

import pb.ContextUtils;

import rentenex.AbstractQuanetro;

public class DriverAppActivity extends AppCompatActivity
{

	/**
	 * Plain cast: any other activity type throws ClassCastException.
	 */
	public static DriverAppActivity from(Activity activity)
	{
		return (DriverAppActivity) activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ContextUtils.refresh(getBaseContext());
		// Null when the application is not a DriverApp, in which case no tracking happens.
		final ActivityLifecycleHandler activityTracker = getLifecycleHandler();
		if (activityTracker != null)
		{
			activityTracker.attach(this);
		}

	}

	@Override
	protected void onDestroy()
	{
		// Detaches from the tracker, then removes this activity from the pending rating list so a
		// destroyed activity is not kept there.
		final ActivityLifecycleHandler activityTracker = getLifecycleHandler();
		if (activityTracker != null)
		{
			activityTracker.detach(this);
		}
		((DriverApp) getApplication()).getPendingRatingManager().activities.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		for (KeyAction action : ((DriverApp) getApplication()).getSessionManager().getKeyMap().getActions(keyCode, event))
		{
			switch (action)
			{
				case ALARM:
					// Toggles only on the first press, not on key repeats, yet every ALARM event
					// is consumed by returning true; keys with no ALARM action go to super.
					if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
					{
						AlarmController alarmController = ((DriverApp) getApplication()).getAlarmController();
						if (alarmController != null)
						{
							alarmController.toggleAlarm();
						}
					}
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ContextUtils.refresh(getBaseContext());
		// The pending rating offer shows over the activity that came to the front last.
		((DriverApp) getApplication()).getPendingRatingManager().activities.remove(this);
		((DriverApp) getApplication()).getPendingRatingManager().activities.add(this);
	}

	public ActivityLifecycleHandler getLifecycleHandler()
	{
		final Application application = getApplication();
		if (application instanceof DriverApp)
		{
			return ((DriverApp) application).getActivityTracker();
		}
		else
		{
			return null;
		}
	}

	public void showJobFinishDialog()
	{
		//
		// ask if user really wants to finish
		//
		final DriverApp app = DriverApp.fromActivity(this);
		// The active job is dereferenced below without a null check, so this expects a job in
		// progress.
		final Job job = app.getDriverManager().getActiveJob();
		final AbstractQuanetro quanetro = app.getJobSource().getQuanetro();
		if (quanetro != null)
		{
			if (quanetro.isTripActive())
			{
				quanetro.sendCommand(AbstractQuanetro.QuanetroCommand.PAUSE);
			}
		}
		boolean noFareCaptured = false;
		{
			// Without session flag 1, payment types 0 and -1 count as no fare captured.
			not_authorised:
			if (!app.getSessionManager().getSessionState().hasFlag(1))
			{
				if (job.getPayment().type == 0 || job.getPayment().type == -1)
				{
					noFareCaptured = true;
					break not_authorised;
				}
			}
		}
		// For payment type 10 the matching option's hide_fare is ORed in; missing options, type
		// map or entry leave the flag as it was.
		if (job.getPayment().type == 10)
		{
			final PaymentOptions options = app.getDriverManager().getPaymentOptions();
			if (options != null)
			{
				final HashMap<Integer, PaymentOptions.TypeSetting> types = options.types;
				if (types != null)
				{
					final PaymentOptions.TypeSetting typeSetting = types.get(job.getPayment().type);
					if (typeSetting != null)
					{
						noFareCaptured |= typeSetting.hide_fare;
					}
				}
			}
		}
		final boolean hideFare = noFareCaptured;
		// Example: flag 64 unset and type 10 with hide_fare true gives hideFare true and
		// askConfirmCaptured false.
		final boolean askConfirmCaptured = !app.getSessionManager().getSessionState().hasFlag(64) && !hideFare;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string._job_finish_dialog_title);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						app.getCashierPaymentManager().finishJob(job.id, hideFare, askConfirmCaptured);
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
		final AlertDialog alert11 = builder.create();
		alert11.show();
	}

}
