/*
 * Lets the user edit a working copy of the app's server settings: whether to use the auth server,
 * which of three auth domains to use, and otherwise a manual service server address. setUpViews
 * takes the copy and draws it, and the checkbox, radio group and text field listeners each edit
 * the copy and redraw through refreshView. Confirm, reset, cancel and close each end in
 * saveAndClose, which pushes the copy to the app; confirm and reset also decide what stays in the
 * settings store.
 */
package com.cyridor.driver.app.alert;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.ServerSettingsStore;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.settings.ServerSettings;

import java.io.IOException;
import java.util.regex.Pattern;

import dialogs.BaseAlertDialog;

public class DebugAlertDialog extends BaseAlertDialog
{
	@BindView(R.id.retainSettingsCheckBox)
	CheckBox retainSettingsCheckBox;
	@BindView(R.id.confirmButton)
	Button confirmButton,resetButton;

	@BindView(R.id.useAuthServerCheckBox)
	CheckBox useAuthServerCheckbox;
	@BindView(R.id.serverRadioGroup)
	RadioGroup serverRadioGroup;
	@BindView(R.id.serverProductionRadioButton)
	RadioButton serverProductionRadioButton,serverReleaseCandidateRadioButton,serverTestRadioButton;

	@BindView(R.id.serviceServer)
	View serviceServer;
	@BindView(R.id.serviceServerAddressEditText)
	EditText serviceServerAddressEditText;

	/**
	 * Called only by the reset button, before the reloaded settings are applied.
	 */
	private View.OnClickListener closeListener;
	/**
	 * Kept so refreshView can detach and reattach the radio group listener.
	 */
	private RadioGroup.OnCheckedChangeListener serverListener;
	private DriverApp app;
	/**
	 * Working copy taken in setUpViews; edits reach the app only through saveAndClose.
	 */
	private ServerSettings settings;

	public DebugAlertDialog(Activity activity,View.OnClickListener closeListener)
	{
		super(activity,R.layout.alert_dialog_debug);
		this.closeListener = closeListener;
	}

	private void saveAndClose()
	{
		app.applyServerSettings(settings);
		closeDialog();
	}


	private void refreshView()
	{
		Log.d("TEST","refresh");
		// CompoundButton fires its listener only when the checked state changes, so calling this
		// from the checkbox listener does not recurse.
		useAuthServerCheckbox.setChecked(settings.auth_server.use_auth_server);
		serverRadioGroup.setVisibility(settings.auth_server.use_auth_server?View.VISIBLE:View.GONE);
		serviceServer.setVisibility(settings.auth_server.use_auth_server?View.GONE:View.VISIBLE);
		// Picks the button by domain prefix. Any domain not starting with admin-t1 or admin-rc
		// selects production. The group listener is off meanwhile, so the domain stays as it is.
		serverRadioGroup.setOnCheckedChangeListener(null);
		if (settings.auth_server.domain.startsWith("admin-t1"))
		{
			serverTestRadioButton.setChecked(true);
		}
		else if (settings.auth_server.domain.startsWith("admin-rc"))
		{
			serverReleaseCandidateRadioButton.setChecked(true);
		}
		else
		{
			serverProductionRadioButton.setChecked(true);
		}
		serverRadioGroup.setOnCheckedChangeListener(serverListener);
	}

	private void applyServerAddress(String s)
	{
		try
		{
			// Splits on a literal colon: "host:8080" gives domain "host" and port 8080. With no
			// colon sp[1] throws, and a non-numeric port fails parseInt; both reach the catch
			// before any field is set, so the settings keep their old values.
			final String[] sp = s.split(Pattern.quote(":"));
			final int port = Integer.parseInt(sp[1]);
			settings.service_server.domain = sp[0];
			settings.service_server.port = port;
			serviceServerAddressEditText.setError(null);
			refreshView();
		}
		catch (Exception e)
		{
			serviceServerAddressEditText.setError("Invalid server. Please specify like \'<address>:<port>\'.");
		}

	}

	@Override
	protected void bindViews(View root)
	{
		ButterKnife.bind(this,root);

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset wipes the stored settings, reloads the settings from the cleared store,
				// notifies the close listener and applies what was reloaded.
				ServerSettingsStore.clearSettings(app);
				settings = ServerSettingsStore.getSettings(app);
				closeListener.onClick(v);
				saveAndClose();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Confirm marks the settings as debug and turns off cache lookup whether or not
				// they are kept.
				settings.debug = true;
				settings.use_cache_lookup = false;

				// A failed save only shows a toast; the settings are still applied below.
				if (retainSettingsCheckBox.isChecked())
				{
					try
					{
						ServerSettingsStore.saveSettings(app,settings);
					}
					catch (RuntimeException e)
					{
						Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					ServerSettingsStore.clearSettings(app);
				}

				saveAndClose();
			}
		});

		useAuthServerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				settings.auth_server.use_auth_server = isChecked;
				refreshView();
			}
		});

		// The assignment inside the call also stores the listener for refreshView. An id outside
		// the three cases leaves the domain unchanged.
		serverRadioGroup.setOnCheckedChangeListener(serverListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId)
				{
					case R.id.serverProductionRadioButton:
						settings.auth_server.domain = "admin.service.example";
						break;
					case R.id.serverReleaseCandidateRadioButton:
						settings.auth_server.domain="admin-rc.service.example";
						break;
					case R.id.serverTestRadioButton:
						settings.auth_server.domain = "admin-t1.service.example";
						break;
				}
				refreshView();
			}
		});

		serviceServerAddressEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Parses the whole field on every change, so partly typed input shows the error
				// until it becomes a valid address.
				applyServerAddress(serviceServerAddressEditText.getText().toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	protected void onCancelled()
	{
		saveAndClose();
	}

	@Override
	protected void onClosed()
	{
		saveAndClose();
	}

	@Override
	protected void setUpViews()
	{
		// DriverAppActivity.from casts, so the dialog needs a DriverAppActivity host.
		app = DriverApp.fromActivity(DriverAppActivity.from(getActivity()));
		settings = app.getServerSettings().copy();

		// An empty domain leaves the address field blank rather than showing a bare ":port".
		if (settings.service_server.domain.length()>0)
		{
			serviceServerAddressEditText.setText(settings.service_server.domain + ":" + settings.service_server.port);
		}

		refreshView();
	}
}
