/*
 * Builds and keeps up to date the driver app's main settings screen from the preferences XML
 * resource. It fills in lists and summaries that depend on runtime state, and wires click and
 * change listeners to app services. onCreate loads the XML, registers the activity as a
 * SharedPreferences listener and as a state listener on the SIP call manager, then calls
 * refreshPreferences. After that, every preference change except language runs refreshPreferences
 * again, while a language change recreates the activity. The quanetro category is rebuilt on each
 * refresh: the Bluetooth device list and its status footer are removed and re-added depending on
 * the stored quanetro type. onStart and onStop attach and detach the Torlatro auth observer and a
 * driver-manager listener; onDestroy undoes what onCreate registered.
 */
package com.cyridor.dispatch.activity;

import app.jobs.JobController;
import app.receipt.ReceiptSettings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.sip.SipManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.Observer;

import app.dongle.DongleScanDialog;
import app.reader.ui.MainFragment;
import app.obnedex.EventDispatcher;
import torlatro.TorlatroSession;

import auth.AuthState2;

import phone.SipBackend;

import com.cyridor.common.data.quanetro.QuanetroConfiguration;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.taximeterconnection.generic.ExternalDevice;

import printer.PrinterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import printer.bluetooth.ConnectionState;

import meters.TaximeterTypes;

import setup.ActivitySetup;

import rentenex.AbstractQuanetro;
import rentenex.InAppQuanetro;

public class MainPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ExternalDevice.StateListener {
   /**
    * Default shared preferences, assigned in onCreate; it is null before then, so
    * refreshPreferences and the listeners must not run earlier.
    */
   SharedPreferences preferences;
   private DriverApp app;
   /**
    * Footer inflated only when a Bluetooth device preference is added; onStateChanged writes the
    * connection text into it and does nothing while it is null.
    */
   private View btStatusView;
   /**
    * Maps stored printer type values to display labels; refreshPreferences reads the three keys in
    * a fixed order so labels line up with the entry values it sets.
    */
   HashMap<String, String> printerNames;
   Handler handler = new Handler();
   /**
    * Active only between onStart and onStop; any update, whatever its id or data, just re-checks
    * reset button visibility. The work is posted through the handler so the view change runs on
    * the handler's thread, and any exception is printed and swallowed inside the Runnable.
    */
   JobController.StateListener refreshListener = new JobController.StateListener() {
      @Override
      public void onUpdate(int id, Object data) {
         MainPreferenceActivity.this.handler.post(new Runnable() {
            public void run() {
               try {
                  MainPreferenceActivity.this.updateResetButtonVisibility();
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         });
      }
   };
   /**
    * Rewrites the Torlatro preference summary on every auth state change while registered between
    * onStart and onStop.
    */
   Observer<AuthState2> torlatroObserver = new Observer<AuthState2>() {
      @Override
      public void onChanged(AuthState2 authState) {
         MainPreferenceActivity activity = MainPreferenceActivity.this;
         String key = MainPreferenceActivity.this.getString(R.string.pref_main_key_torlatro);
         activity.findPreference(key).setSummary(MainPreferenceActivity.this.torlatroStateText(authState));
      }
   };

   /**
    * Label map used for the printer list: "NONE" maps to "None", and the STAR and ESC kind names
    * map to their own labels.
    */
   public MainPreferenceActivity() {
      this.printerNames = new HashMap();
      this.printerNames.put("NONE", "None");
      this.printerNames.put(PrinterType.Kind.STAR.toString(), "Star");
      this.printerNames.put(PrinterType.Kind.ESC.toString(), "Generic");
   }

   private String getTorlatroSummary() {
      return this.torlatroStateText(this.app.getTorlatroState());
   }

   /**
    * LoggedIn with a public name gives the formatted signed-in text containing that name; LoggedIn
    * without a name gives the plain signed-in text; Unknown gives the authenticating text; every
    * other state reads as signed out.
    */
   private String torlatroStateText(AuthState2 state) {
      if (state instanceof AuthState2.LoggedIn) {
         String publicName = ((AuthState2.LoggedIn)state).getInfo().getPublicName();
         return publicName != null ? String.format(Locale.ROOT, this.getString(R.string.torlatro_signedin_withname), publicName) : this.getString(R.string.torlatro_signedin);
      } else {
         return state instanceof AuthState2.Unknown ? this.getString(R.string.torlatro_authenticating) : this.getString(R.string.torlatro_signedout);
      }
   }

   /**
    * Both checks must hold; refreshPreferences removes the whole SIP category when this returns
    * false.
    */
   private boolean isSipEnabled() {
      return this.app.getSessionManager().isActive() && this.app.getSipBackend().isAvailable();
   }

   /**
    * Change listener for the PJSIP switch. If the API is supported and the switch is turned off,
    * the backend becomes ANDROID; a switch turned on, or an unsupported API, gives PJSIP. It
    * returns true, so the new switch value is stored even after the unsupported toast.
    */
   private boolean onSipModeChanged(Preference preference, Object newValue) {
      boolean unsupported = !SipManager.isApiSupported(this.app);
      if (unsupported) {
         Toast.makeText(preference.getContext(), this.getString(R.string.android_sip_unsupported), Toast.LENGTH_SHORT).show();
      }

      // Falls back to PJSIP when the platform SIP stack is unavailable
      this.app.getSipBackend().setBackendType(!unsupported && !(Boolean) newValue ? SipBackend.ANDROID : SipBackend.PJSIP);
      return true;
   }

   /**
    * Used after a language change so the screen reloads its resources; API 11 and later use
    * recreate, older versions finish and restart with the same intent.
    */
   private void restartActivity() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         this.recreate();
      } else {
         Intent intent = this.getIntent();
         this.finish();
         this.startActivity(intent);
      }

   }

   /**
    * Lists bonded Bluetooth devices, with names as entries and addresses as values in the set's
    * iteration order. The "%s" summary shows the selected entry. Without an adapter, neither the
    * preference nor the footer is added.
    */
   private void addQuanetroDevicePreference(String quanetroType) {
      PreferenceCategory category = (PreferenceCategory) this.findPreference(this.getString(R.string.pref_main_quanetro_category));
      ListPreference devicePreference = new ListPreference(this);
      devicePreference.setKey(this.getString(R.string.pref_main_key_quanetro_device_address));
      devicePreference.setSummary("%s");
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) {
         Set bondedDevices = adapter.getBondedDevices();
         ArrayList names = new ArrayList();
         ArrayList addresses = new ArrayList();
         // Empty arrays are set instead of leaving the entries unset, so the list dialog still has
         // arrays to show when nothing is bonded.
         if (bondedDevices != null && bondedDevices.size() > 0) {
            Iterator iterator = bondedDevices.iterator();

            while (iterator.hasNext()) {
               BluetoothDevice device = (BluetoothDevice) iterator.next();
               names.add(device.getName());
               addresses.add(device.getAddress());
            }

            devicePreference.setEntries((CharSequence[]) names.toArray(new CharSequence[0]));
            devicePreference.setEntryValues((CharSequence[]) addresses.toArray(new CharSequence[0]));
         } else {
            devicePreference.setEntries(new CharSequence[0]);
            devicePreference.setEntryValues(new CharSequence[0]);
         }

         if (TaximeterTypes.isExternalMeter(quanetroType)) {
            devicePreference.setTitle(R.string.quanetro_external_quanetro_device_preference);
            devicePreference.setDialogTitle(R.string.quanetro_external_quanetro_device_preference);
         } else {
            devicePreference.setTitle(this.getString(R.string.quanetro_obd_device_preference));
            devicePreference.setDialogTitle(R.string.quanetro_obd_device_preference);
         }

         category.addPreference(devicePreference);
         // Removes any earlier footer before inflating a new one, so repeated refreshes never
         // stack two status footers.
         if (this.btStatusView != null) {
            this.getListView().removeFooterView(this.btStatusView);
         }

         this.btStatusView = this.getLayoutInflater().inflate(R.layout.pref_bt_device_status, null);
         this.getListView().addFooterView(this.btStatusView);
      }

   }

   /**
    * Removes an existing "inapp_mode" entry first, so repeated refreshes keep exactly one. The
    * entry is display-only and its summary is always "GPS".
    */
   private void addInAppModePreference() {
      PreferenceCategory category = (PreferenceCategory) this.findPreference(this.getString(R.string.pref_main_quanetro_category));
      Preference existing = category.findPreference("inapp_mode");
      if (existing != null) {
         category.removePreference(existing);
      }

      Preference modePreference = new Preference(this);
      modePreference.setKey("inapp_mode");
      modePreference.setTitle(this.getString(R.string.quanetro_inapp_mode));
      modePreference.setSummary("GPS");
      category.addPreference(modePreference);
   }

   /**
    * Keeps only entries whose value is an installed navigation app or the OS default. For example,
    * entries A, B and C with only B installed and C being the default keep B and C, and the list
    * stays. If one entry or none is left, the preference is removed from "pref_main_category"; on
    * later refreshes findPreference then returns null and nothing happens.
    */
   private void filterNavigationEntries() {
      ListPreference navPreference = (ListPreference) this.findPreference(this.getResources().getString(R.string.pref_main_key_navigation));
      if (navPreference != null) {
         ArrayList availableEntries = new ArrayList();
         ArrayList availableValues = new ArrayList();
         CharSequence[] entries = navPreference.getEntries();
         CharSequence[] entryValues = navPreference.getEntryValues();
         if (entries != null && entryValues != null) {
            // Keep only navigation apps that are installed, plus the OS default
            for (int i = 0; i < entries.length; ++i) {
               if (this.app.isNavigationAppInstalled(entryValues[i].toString()) || entryValues[i].equals(this.getString(R.string.os_default_nav))) {
                  availableEntries.add(entries[i]);
                  availableValues.add(entryValues[i]);
               }
            }

            if (availableEntries.size() <= 1) {
               PreferenceCategory category = (PreferenceCategory) this.findPreference("pref_main_category");
               category.removePreference(navPreference);
            } else {
               CharSequence[] entryArray = new CharSequence[availableEntries.size()];
               CharSequence[] valueArray = new CharSequence[availableValues.size()];
               entries = (CharSequence[]) availableEntries.toArray(entryArray);
               entryValues = (CharSequence[]) availableValues.toArray(valueArray);
               navPreference.setEntries(entries);
               navPreference.setEntryValues(entryValues);
               navPreference.setSummary(navPreference.getEntry());
            }
         }

      }
   }

   private void updateQuanetroSettings() {
      // Falls back to "in_app_gps" when no quanetro type is stored. The device preference is
      // always removed first and added back only for Bluetooth-based types, so switching types
      // never leaves a stale device list.
      String quanetroType = this.preferences.getString(this.getString(R.string.pref_main_key_quanetro), "in_app_gps");
      boolean inAppGps = "in_app_gps".equals(quanetroType);
      boolean usesDevice = TaximeterTypes.usesBluetoothDevice(quanetroType);
      this.removeQuanetroDevicePreference();
      if (inAppGps) {
         this.addInAppModePreference();
      } else if (this.findPreference("inapp_mode") != null) {
         ((PreferenceCategory) this.findPreference(this.getString(R.string.pref_main_quanetro_category))).removePreference(this.findPreference("inapp_mode"));
      }

      if (usesDevice) {
         this.addQuanetroDevicePreference(quanetroType);
      }

      // The footer added just above starts with no status text, so the current device state is
      // pushed into it straight away.
      if (this.app.getSipCallManager().getDevice() != null) {
         this.onStateChanged(this.app.getSipCallManager().getDevice().getState());
      }

   }

   private void removeQuanetroDevicePreference() {
      PreferenceCategory category = (PreferenceCategory) this.findPreference(this.getString(R.string.pref_main_quanetro_category));
      ListPreference devicePreference = (ListPreference) this.findPreference(this.getString(R.string.pref_main_key_quanetro_device_address));
      if (devicePreference != null) {
         category.removePreference(devicePreference);
      }

      if (this.btStatusView != null) {
         this.getListView().removeFooterView(this.btStatusView);
      }

   }

   /**
    * Called by the device on state changes and directly by this class. INITIATING and CONNECTING
    * show the same text; a state outside the four cases leaves the text empty. Nothing happens
    * while there is no footer.
    */
   @Override
   public void onStateChanged(ConnectionState state) {
      if (this.btStatusView != null) {
         String text = "";
         switch (state) {
            case STATE_NONE:
               text = this.getString(R.string.Not_connected);
               break;
            case STATE_INITIATING:
               text = this.getString(R.string.Connecting);
               break;
            case STATE_CONNECTING:
               text = this.getString(R.string.Connecting);
               break;
            case STATE_CONNECTED:
               text = this.getString(R.string.Connected);
         }

         TextView statusView = (TextView) this.btStatusView.findViewById(R.id.bt_device_connection_status);
         if (statusView != null) {
            statusView.setText(text);
         }
      }

   }

   /**
    * Runs from onCreate and after each preference change except language. Each run resets
    * summaries and replaces the earlier listeners on the same preferences, so running it again
    * does not duplicate handlers.
    */
   public void refreshPreferences() {
      final ListPreference unitsPreference = (ListPreference) this.findPreference(this.getResources().getString(R.string.pref_main_key_units));
      unitsPreference.setSummary(unitsPreference.getEntry());
      ListPreference languagePreference = (ListPreference) this.findPreference(this.getResources().getString(R.string.pref_main_key_language));
      languagePreference.setSummary(languagePreference.getEntry());
      this.updateQuanetroStartEvent();
      this.filterNavigationEntries();
      this.findPreference(this.getResources().getString(R.string.pref_main_key_bluetooth_keys)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(MainPreferenceActivity.this, BluetoothKeysActivity.class);
            MainPreferenceActivity.this.startActivity(intent);
            return true;
         }
      });
      PreferenceScreen screen;
      PreferenceCategory sipCategory;
      // Once the SIP category is removed, findPreference returns null, so later refreshes skip the
      // removal.
      if (!this.isSipEnabled()) {
         screen = this.getPreferenceScreen();
         sipCategory = (PreferenceCategory) this.findPreference(this.getResources().getString(R.string.pref_main_key_category_sip));
         if (sipCategory != null && screen != null) {
            screen.removePreference(sipCategory);
         }
      } else {
         ((SwitchPreference) this.findPreference(this.getResources().getString(R.string.pref_main_key_sip_pjsip))).setOnPreferenceChangeListener(this::onSipModeChanged);
      }

      this.updateQuanetroSettings();
      // The reset button comes from the activity layout rather than the preference XML, and may be
      // absent, hence the null check.
      AppCompatButton resetButton = (AppCompatButton) this.findViewById(R.id.resetButton);
      if (resetButton != null) {
         resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               MainPreferenceActivity.this.resetQuanetro();
            }
         });
         this.updateResetButtonVisibility();
      }

      ListPreference printerPreference = (ListPreference) this.findPreference("pref_main_printer_type");
      // Index order must match the entry values set below: 0 is NONE, 1 is STAR, 2 is ESC.
      CharSequence[] printerEntries = new CharSequence[3];
      printerEntries[0] = (CharSequence) this.printerNames.get("NONE");
      printerEntries[1] = (CharSequence) this.printerNames.get(PrinterType.Kind.STAR.toString());
      printerEntries[2] = (CharSequence) this.printerNames.get(PrinterType.Kind.ESC.toString());
      printerPreference.setEntries(printerEntries);
      printerPreference.setEntryValues(new CharSequence[]{"NONE", PrinterType.Kind.STAR.toString(), PrinterType.Kind.ESC.toString()});
      printerPreference.setSummary(printerPreference.getEntry());
      final Preference donglePreference = this.findPreference(this.getResources().getString(R.string.pref_main_key_dongle));
      final String dongleName = this.preferences.getString("dongle_name", (String) null);
      final String dongleAddress = this.preferences.getString("dongle_addr", (String) null);
      // No address gives "None", even if a name is stored. An address alone gives "[BLE] address",
      // and a name with an address gives "name (address)".
      if (dongleAddress == null) {
         donglePreference.setSummary("None");
      } else if (dongleName == null) {
         donglePreference.setSummary(String.format(Locale.ROOT, "[BLE] %s", dongleAddress));
      } else {
         donglePreference.setSummary(String.format(Locale.ROOT, "%s (%s)", dongleName, dongleAddress));
      }

      donglePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            // The dialog result is read only on dismiss, and it is stored only if it has a name or
            // an address, so a dismissed scan with neither leaves the saved dongle as it was.
            final DongleScanDialog dialog = new DongleScanDialog(MainPreferenceActivity.this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               public void onDismiss(DialogInterface dialogInterface) {
                  DongleScanDialog.DongleSelection selection = dialog.getResult();
                  if (selection.getName() != null || selection.getAddress() != null) {
                     // Writing these keys fires onSharedPreferenceChanged, which runs
                     // refreshPreferences again; "dongle_type" holds the paired flag of the
                     // selection.
                     MainPreferenceActivity.this.preferences.edit().putString("dongle_addr", selection.getAddress()).putString("dongle_name", selection.getName()).putBoolean("dongle_type", selection.isPaired()).apply();
                     Preference target = donglePreference;
                     String summary = selection.getName();
                     if (summary == null) {
                        summary = selection.getAddress();
                     }

                     target.setSummary(summary);
                     // setPackage limits the change broadcast to receivers inside this app's
                     // package.
                     Intent intent = new Intent("com.cyridor.driver.obnedex.DongleExecutor#change");
                     intent.setPackage(MainPreferenceActivity.this.app.getPackageName());
                     MainPreferenceActivity.this.app.sendBroadcast(intent);
                  }

               }
            });
            dialog.show();
            return true;
         }
      });
      // When logged in, this logs out and sets the signed-out summary at once rather than waiting
      // for the observer; otherwise it starts login from this activity.
      this.findPreference(this.getString(R.string.pref_main_key_torlatro)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            // Toggles Torlatro: logs out when ready, otherwise starts login from this activity.
            if (MainPreferenceActivity.this.app.isTorlatroLoggedIn()) {
               TorlatroSession.Companion.getInstance().logout(null);
               preference.setSummary(MainPreferenceActivity.this.getString(R.string.torlatro_signedout));
            } else {
               TorlatroSession.Companion.getInstance().login(MainPreferenceActivity.this, -16777216);
            }

            return true;
         }
      });
      this.findPreference(this.getString(R.string.pref_main_key_torlatro_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            MainPreferenceActivity.this.startActivity(MainFragment.settingsIntent(MainPreferenceActivity.this));
            return true;
         }
      });
      // The change listener passes the new value, which differs from the current checked state, so
      // applyFareAnnouncer can tell a real toggle apart.
      final SwitchPreference sw = (SwitchPreference) this.findPreference(this.getString(R.string.pref_main_key_fare_announcer));
      sw.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
         public boolean onPreferenceChange(Preference preference, Object newValue) {
            MainPreferenceActivity.this.applyFareAnnouncer(sw, (Boolean) newValue);
            return true;
         }
      });
      this.updateFareAnnouncerSummary(sw);
   }

   /**
    * Resets the call manager, then sets the footer to not connected directly instead of waiting
    * for a device callback.
    */
   void resetQuanetro() {
      this.app.getSipCallManager().reset();
      this.onStateChanged(ConnectionState.STATE_NONE);
   }

   /**
    * Passes the stored checked state, so only the summary changes and a running announcement is
    * left as it is.
    */
   void updateFareAnnouncerSummary(SwitchPreference preference) {
      this.applyFareAnnouncer(preference, preference.isChecked());
   }

   /**
    * When called from the change listener, preference.isChecked() still holds the old value, so
    * enabled differs from it only on a real toggle. When called from updateFareAnnouncerSummary
    * with the stored value, the two are equal and the running quanetro is left alone.
    */
   void applyFareAnnouncer(SwitchPreference preference, boolean enabled) {
      int summaryRes;
      if (enabled) {
         summaryRes = R.string.Enabled;
      } else {
         summaryRes = R.string.Disabled;
      }

      preference.setSummary(this.getString(summaryRes));
      // Only an InAppQuanetro can be spoken to; any other quanetro type, or none, gets only the
      // summary update.
      final AbstractQuanetro quanetro = this.app.getJobSource().getQuanetro();
      InAppQuanetro inAppQuanetro;
      if (quanetro instanceof InAppQuanetro) {
         inAppQuanetro = (InAppQuanetro) quanetro;
      } else {
         inAppQuanetro = null;
      }

      // Only acts on a real change, not when the stored value is just shown
      if (inAppQuanetro != null && inAppQuanetro.isSpeaking() && enabled != preference.isChecked()) {
         if (enabled) {
            inAppQuanetro.announcePrice();
         } else {
            inAppQuanetro.pauseAnnouncing();
         }
      }

   }

   /**
    * ActivitySetup.apply runs before the XML is loaded. app and preferences are assigned before
    * the listeners are registered and before refreshPreferences, because both read them.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ActivitySetup.apply(this);
      this.addPreferencesFromResource(R.xml.preferences);
      this.app = (DriverApp) this.getApplication();
      this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
      this.preferences.registerOnSharedPreferenceChangeListener(this);
      this.app.getSipCallManager().addStateListener(this);
      if (this.app.getSipCallManager().getDevice() != null) {
         // At this point the footer is usually not yet inflated, so this call may do nothing;
         // refreshPreferences and onPostCreate push the state again.
         this.onStateChanged(this.app.getSipCallManager().getDevice().getState());
      }

      this.refreshPreferences();
   }

   protected void onDestroy() {
      // Undoes both registrations made in onCreate so the preference store and call manager stop
      // calling back into a destroyed activity.
      this.preferences.unregisterOnSharedPreferenceChangeListener(this);
      this.app.getSipCallManager().removeStateListener(this);
      super.onDestroy();
   }

   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Runs after onCreate has finished, when refreshPreferences may have added the footer, so
      // the current device state shows without waiting for a change.
      if (this.app.getSipCallManager().getDevice() != null) {
         this.onStateChanged(this.app.getSipCallManager().getDevice().getState());
      }

   }

   public boolean onPreferenceStartFragment(PreferenceFragment fragment, Preference preference) {
      return super.onPreferenceStartFragment(fragment, preference);
   }

   /**
    * A language change recreates the activity instead of refreshing. The printer type and SIP
    * password checks run after the refresh and are separate from it.
    */
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (key.equals(this.getResources().getString(R.string.pref_main_key_language))) {
         this.restartActivity();
      } else {
         this.refreshPreferences();
      }

      if (key.equals("pref_main_printer_type")) {
         // Forwards the new printer type to receipt settings, using "ESC" if no value is stored.
         ReceiptSettings.setMode(sharedPreferences.getString(key, "ESC"));
      }

      if (key.equals(this.getResources().getString(R.string.pref_main_key_sip_password))) {
         // A new SIP password re-registers the account right away, and the user is told with a
         // toast.
         this.app.getSipBackend().registerAccount();
         Toast.makeText(this, R.string.SIP_Phone_password_has_been_set, Toast.LENGTH_SHORT).show();
      }

   }

   protected void onStart() {
      super.onStart();
      // observeForever is not tied to a lifecycle, so onStop must remove this observer to stop
      // updates.
      TorlatroSession.Companion.getInstance().getAuthState().observeForever(this.torlatroObserver);
      Preference torlatroPreference = this.findPreference(this.getString(R.string.pref_main_key_torlatro));
      // The summary is set from the app's current Torlatro state straight away, so it is correct
      // before any change arrives.
      torlatroPreference.setSummary(this.getTorlatroSummary());
      this.app.getDriverManager().addListener(this.refreshListener);
   }

   protected void onStop() {
      this.app.getDriverManager().removeListener(this.refreshListener);
      super.onStop();
      TorlatroSession.Companion.getInstance().getAuthState().removeObserver(this.torlatroObserver);
   }

   void updateQuanetroStartEvent() {
      // The summary always shows the current entry, but the list can be edited only when the
      // driver-manager config has options whose external_meter_start is USER_OPTION; a null config
      // or null options leaves it disabled.
      ListPreference startEventPreference = (ListPreference) this.findPreference(this.getResources().getString(R.string.pref_main_key_quanetro_start_event));
      startEventPreference.setSummary(startEventPreference.getEntry());
      QuanetroConfiguration configuration = this.app.getDriverManager().getQuanetroConfig();
      boolean enabled = false;
      if (configuration != null) {
         QuanetroConfiguration.Options options = configuration.options;
         if (options != null && options.external_meter_start == QuanetroConfiguration.QuanetroStartAction.USER_OPTION) {
            enabled = true;
         }
      }

      startEventPreference.setEnabled(enabled);
   }

   /**
    * A quanetro state of 2 hides the reset button with View.GONE (8). Any other state shows it
    * with View.VISIBLE (0).
    */
   void updateResetButtonVisibility() {
      byte hidden;
      if (this.app.getDriverManager().getVehicleState() == 2) {
         hidden = 1;
      } else {
         hidden = 0;
      }

      // The button is looked up on each call instead of being cached, so a layout without it
      // simply means there is nothing to update.
      AppCompatButton resetButton = (AppCompatButton) this.findViewById(R.id.resetButton);
      if (resetButton != null) {
         byte visibility;
         if (hidden != 0) {
            visibility = 8;
         } else {
            visibility = 0;
         }

         resetButton.setVisibility(visibility);
      }

   }
}
