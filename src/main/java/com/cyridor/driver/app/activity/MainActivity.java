/*
 * Hosts the driver app's fragment screens in one container and decides which root screen to show.
 * showRootFragment picks the permissions screen or the main menu from the session mode and granted
 * permissions, swaps it in under tag "ROOT" only when a different class is there, and may push the
 * new-features screen on top. It runs on create, on each resume, on session states 1, 2 and 11,
 * and on refresh callbacks. The activity registers itself with the session manager and zone button
 * manager in onCreate and unregisters in onDestroy. A static flag records whether the activity is
 * resumed.
 */
package com.cyridor.driver.app.activity;

import app.jobs.SessionManager;
import session.RefreshNotifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.screens.MainMenuFragment;
import app.screens.NewFeaturesFragment;
import app.screens.PermissionsFragment;

import monitor.SessionMonitor;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.FragmentActionListener;
import com.cyridor.driver.app.context.DriverAppActivity;

import lifecycle.ResumeHandler;
import permission.PermissionChecker;

public class MainActivity extends DriverAppActivity implements SessionManager.StateListener, RefreshNotifier.Listener, FragmentActionListener {

	private DriverApp app;
	/**
	 * Static so it can be read without an instance; set at the end of onResume and cleared in
	 * onPause.
	 */
	private static boolean resumed = false;
	private SessionMonitor sessionMonitor;

	public static boolean isActivityResumed() {
		return resumed;
	}

	@SuppressLint("NewApi")
	private void restartActivity(){
		// API 11 and above recreate in place; older versions finish and restart with the same
		// intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    recreate();
		} else {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	public void hideKeyboard() {
		View view = this.getCurrentFocus();
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		if(view!=null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}


	public void popAllFragments() {
		hideKeyboard();
		FragmentManager fm = getSupportFragmentManager();

		// A null name with INCLUSIVE pops every back stack entry, leaving only fragments added
		// without the back stack, such as the root.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	public void goBack() {
		hideKeyboard();
		getSupportFragmentManager().popBackStack();
	}
	
	public void showRootFragment() {
		try {
			// Any session mode other than 1 forces the permissions screen, even when permissions
			// are granted.
			boolean showPermissions = (app.getSessionManager().getSessionMode() != 1);
			Fragment targetRootFragment = null;
			
			// Mode 1 with all permissions granted gives the main menu; mode 1 with a missing
			// permission gives the permissions screen.
			if (showPermissions==false && PermissionChecker.hasPermissions(getApplicationContext())) {
				targetRootFragment = MainMenuFragment.newInstance();
			} else {
				targetRootFragment = PermissionsFragment.newInstance();
			}
			
			Fragment currentRootFragment = getSupportFragmentManager().findFragmentByTag("ROOT");
			// The check compares classes, so an existing root of the same class is kept with its
			// back stack; popping and replacing happen only when no root exists or its class
			// differs.
			if (targetRootFragment != null && (currentRootFragment == null || !(currentRootFragment.getClass().isInstance(targetRootFragment)))) {
				popAllFragments();
				replaceFragment(R.id.fragment_container, targetRootFragment, "ROOT");
			}
		} catch (Exception e) {
			// Failures while choosing or swapping the root are printed and swallowed, so the
			// new-features check below still runs.
			e.printStackTrace();
		}


		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

		// The new-features screen is pushed only when the manager reports new features not yet
		// shown and the container does not already hold it; the back stack entry lets back return
		// to the root.
		if (app.getZoneButtonManager().hasNewFeatures() && !app.getZoneButtonManager().isNewFeaturesShown() && (null == currentFragment || !(currentFragment instanceof NewFeaturesFragment))) {
			replaceFragmentWithBackStack(R.id.fragment_container, NewFeaturesFragment.newInstance(), "NewFeaturesFragment");
		}

	}

	public void replaceFragment(int id, Fragment fragment, String tag) {
		hideKeyboard();
		// No back stack entry, so back cannot undo this replacement; used for the root screen.
		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE) .replace(id, fragment, tag).commit();
	}

	public void replaceFragmentWithBackStack(int id, Fragment fragment, String tag) {
		hideKeyboard();
		// The tag doubles as the back stack entry name.
		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE) .replace(id, fragment, tag).addToBackStack(tag).commit();
	}

	@Override
	public void onStateChanged(int sessionState, Object sessionMode) {
		// Only these states re-evaluate the root screen; all others are ignored.
		if (sessionState==1 || sessionState==2 || sessionState == 11) {
			showRootFragment();
		}
	}

	@Override
	public void onFragmentAction(Fragment fragment, String tag) {
		replaceFragmentWithBackStack(R.id.fragment_container, fragment, tag);
	}
	
	@Override
	public void onRefresh() {        
        showRootFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1234 recreates the activity and is not forwarded; any other result goes to
		// the "ROOT" fragment and then to super.
		if (requestCode == 1234) {
			// this will restart the activity
			restartActivity();
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("ROOT");
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, intent);
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		app = (DriverApp)getApplication();

		// Play services are checked only when the gmaps flag is true; a non-zero result shows the
		// library's error dialog with request code 0.
		if (getResources().getBoolean(R.bool.gmaps)) {
			int GPlayResult = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if(GPlayResult!=0) {
				com.google.android.gms.common.GooglePlayServicesUtil.showErrorDialogFragment(GPlayResult, this, 0); 
			}		
		}
		app.getSessionManager().addListener(this);
		// The monitor is stopped in onDestroy, before the listeners are removed.
		sessionMonitor = new SessionMonitor(this, app.getSessionManager(), app.getSipBackend(), true);
		app.getZoneButtonManager().addListener(this);
		showRootFragment();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		sessionMonitor.stop();
		// Removing both listeners mirrors onCreate so a destroyed activity no longer receives
		// session or refresh callbacks.
		app.getSessionManager().removeListener(this);
		app.getZoneButtonManager().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home clears all pushed screens back to the root, and the item is still passed to
			// super.
			popAllFragments();
		}

        return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The resume hook runs before the root screen is re-evaluated, and the flag is set last.
		ResumeHandler.onResume(getBaseContext());
		showRootFragment();
		resumed = true;
	}
}
