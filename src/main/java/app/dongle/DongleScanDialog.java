/*
 * Shows a dialog that lets the user pick a dongle device from either a scan or a device list
 * supplied by a bound DongleService, and stores the choice for getResult. The static paired flag
 * selects the mode: when true the BLE section is shown and a scan runs, and when false the paired
 * section is shown and the list comes from queryParams. refreshState is the entry point for both
 * modes. If no service is bound yet, it starts a bind and sets pendingBind, and onServiceConnected
 * then calls refreshState again. The service work finishes in showDevices, which posts the list to
 * the adapter on the main looper. onStop unbinds the service and drops every view reference, so
 * callbacks that arrive later check for null.
 */
package app.dongle;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.dispatch.x.R;
import com.cyridor.dongle.service.DongleService;
import com.cyridor.dongle.service.DongleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kb.ResultCallback;

import driver.rpc.RemoteJobService;
import driver.rpc.ServiceBinder;

/**
 * Lets the user choose a dongle, either from a BLE scan or from the already paired devices.
 */
public class DongleScanDialog extends Dialog {

    /**
     * This flag is static, so the chosen mode is shared by every instance and is still set the
     * next time the dialog opens.
     */
    private static boolean paired;

    private final Handler        handler     = new Handler(Looper.getMainLooper());
    /**
     * The flag is true from startScan until showIdleState; scan results that arrive after it is
     * cleared are discarded.
     */
    private final AtomicBoolean  scanning    = new AtomicBoolean(false);
    /**
     * The flag is set only by the connection callbacks, and dongleService is changed while its
     * monitor is held.
     */
    private final AtomicBoolean  bound       = new AtomicBoolean(false);
    /**
     * Set when refreshState starts a bind; onServiceConnected checks and clears it to decide
     * whether to rerun refreshState.
     */
    private final AtomicBoolean  pendingBind = new AtomicBoolean(false);
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (bound) {
                bound.set(true);
                dongleService = ((ServiceBinder)service).getService();
            }
            // This clears the flag under its lock so that only one connection callback runs the
            // pending refresh.
            synchronized (pendingBind) {
                if (!pendingBind.get()) return;
                pendingBind.set(false);
            }
            refreshState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (bound) {
                bound.set(false);
                dongleService = null;
            }
        }
    };

    private TextView statusText;
    private RecyclerView deviceList;
    private ProgressBar progressBar;
    private View bleSection;
    private Button rescanButton;
    private Button pairedButton;
    private Button cancelButton;
    private View pairedSection;
    private Button pairedBleButton;
    private Button pairedCancelButton;
    private DongleScanAdapter deviceAdapter;

    private RemoteJobService dongleService;
    /**
     * Cancelling or dismissing without a choice leaves null name and address, as this default
     * does.
     */
    private DongleSelection result = new DongleSelection(null, null, false);

    public DongleScanDialog(Context context) {
        super(context);
    }

    /**
     * The scanning check and set happen under one lock, so a second tap during a scan cannot start
     * another fetch.
     */
    private void startScan() {
        synchronized (scanning) {
            if (scanning.get())
                return;

            deviceList.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            rescanButton.setEnabled(false);
            scanning.set(true);
        }
        // When the service is already bound the fetch starts now; otherwise only a bind is
        // requested here.
        synchronized (bound) {
            if (bound.get())
                loadDevices();
            else
                getContext().bindService(new Intent(getContext(), DongleService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void loadDevices() {
        synchronized (bound) {
            if (!bound.get()) {
                showIdleState();
                return;
            }
            final String nameless = String.format("[%s]", getContext().getString(R.string.ble_nameless));
            // Results arrive through the callback passed here, which may run off the main thread;
            // for that reason UI changes inside it are posted to the handler.
            dongleService.fetchJobs(4000L, new ResultCallback<List<DongleDevice>>() {
                @Override
                public void onResult(List<DongleDevice> dongleDevices) {
                    // If showIdleState ran meanwhile, for example after a mode switch, these
                    // results are dropped.
                    synchronized (scanning) {
                        if (!scanning.get())
                            return;
                    }
                    // The map is keyed by address and the first name seen wins, so a device
                    // reported as (A1,"X"), (A1,"Y") is listed once as "X".
                    Map<String,String> devices = new HashMap<>();
                    for (DongleDevice device : dongleDevices)
                        if (!devices.containsKey(device.getAddress()))
                            devices.put(device.getAddress(), device.getName() == null ? nameless : device.getName());
                    showDevices(devices);
                    // Idle state is restored on the main thread, and only if onStop has not yet
                    // cleared the views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (statusText != null)
                                showIdleState();
                        }
                    });
                }
            });
        }
    }

    private void showIdleState() {
        synchronized (scanning) {
            statusText.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
            rescanButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            scanning.set(false);
        }
    }

    /**
     * This holds the same monitor as getResult, so a reader never sees a half-written result; the
     * current mode is recorded with the choice.
     */
    private synchronized void finishWithSelection(String address, String name) {
        result = new DongleSelection(name, address, paired);
        dismiss();
    }

    /**
     * Section visibility is updated before any binding, so the correct buttons show while the
     * service connects.
     */
    private void refreshState() {
        bleSection.setVisibility(paired ? View.VISIBLE : View.GONE);
        pairedSection.setVisibility(paired ? View.GONE : View.VISIBLE);
        // While dongleService is null, the list is hidden and rescan is disabled until
        // onServiceConnected reruns this method.
        synchronized (pendingBind) {
            if (dongleService == null) {
                pendingBind.set(true);
                deviceList.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                rescanButton.setEnabled(false);
                progressBar.setIndeterminate(true);
                getContext().bindService(new Intent(getContext(), DongleService.class), connection, Context.BIND_AUTO_CREATE);
                return;
            }
        }
        applyScanMode();
    }

    private void applyScanMode() {
        showIdleState();
        // In list mode the devices come straight from queryParams, with the bracketed nameless
        // text passed as its second argument.
        if (!paired) {
            showDevices(dongleService.queryParams("", String.format("[%s]", getContext().getString(R.string.ble_nameless))));
        } else {
            startScan();
        }
    }

    private void showDevices(Map<String,String> devices) {
        final List<Pair<String,String>> list = new ArrayList<>();
        for (Map.Entry<String,String> entry : devices.entrySet())
            list.add(new Pair<>(entry.getKey(), entry.getValue()));
        // A "none" row with a null address is always placed first, so picking it yields a
        // selection with no address.
        list.add(0, new Pair<>(null, getContext().getString(R.string.bluetooth_none)));
        // The post defers the submit to the main looper, so the adapter can be created after
        // refreshState in onCreate; the null check covers a post that runs after onStop.
        handler.post(new Runnable() { @Override public void run() {
            if (deviceAdapter != null)
                deviceAdapter.submitList(list);
        } });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_dongle_scan);

        statusText = findViewById(R.id.dialog_dongle_scan_uxstate);
        deviceList = findViewById(R.id.dialog_dongle_scan_list);
        progressBar = findViewById(R.id.dialog_dongle_scan_wait);
        bleSection = findViewById(R.id.dialog_dongle_ble);
        rescanButton = findViewById(R.id.dialog_dongle_ble_rescan);
        pairedButton = findViewById(R.id.dialog_dongle_ble_paired);
        cancelButton = findViewById(R.id.dialog_dongle_ble_cancel);
        pairedSection = findViewById(R.id.dialog_dongle_paired);
        pairedBleButton = findViewById(R.id.dialog_dongle_paired_ble);
        pairedCancelButton = findViewById(R.id.dialog_dongle_paired_cancel);

        statusText.setVisibility(View.GONE);
        deviceList.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        rescanButton.setEnabled(false);

        // This runs before deviceAdapter exists, which works because showDevices only posts the
        // list and the post runs after onCreate returns.
        refreshState();

        deviceAdapter = new DongleScanAdapter(getLayoutInflater(), new DongleScanAdapter.SelectionListener() {
            @Override
            public void onSelected(String name, String address) { finishWithSelection(address, name); }
        });

        deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        deviceList.setAdapter(deviceAdapter);

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on a disabled button are ignored as well, so cancel and rescan act only
                // while enabled.
                if (v.isEnabled())
                    finishWithSelection(null, null);
            }
        };

        cancelButton.setOnClickListener(cancelListener);
        pairedCancelButton.setOnClickListener(cancelListener);

        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isEnabled())
                    startScan();
            }
        });

        pairedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the paired list; refreshState then hides the BLE section and fills
                // the list from queryParams.
                paired = false;
                refreshState();
            }
        });

        pairedBleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paired = true;
                refreshState();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start recomputes the mode and binds the service if needed, because onStop unbinds
        // it.
        refreshState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service is unbound if it is bound or a bind is pending. Views and the adapter are
        // released afterwards.
        synchronized (bound) {
            synchronized (pendingBind) {
                if (bound.get() || pendingBind.get())
                    getContext().unbindService(connection);
                pendingBind.set(false);
            }
        }
        statusText = null;
        deviceList = null;
        progressBar = null;
        bleSection = null;
        rescanButton = null;
        pairedButton = null;
        cancelButton = null;
        pairedSection = null;
        pairedBleButton = null;
        pairedCancelButton = null;
        deviceAdapter = null;
    }

    /**
     * This returns the default empty selection until a row or cancel has been chosen.
     */
    public synchronized DongleSelection getResult() { return result; }

    public static final class DongleSelection {
        private final String address, name;
        private final boolean paired;
        public DongleSelection(String name, String address, boolean paired) { this.name = name; this.address = address; this.paired = paired; }
        public String getAddress() { return address; }
        public String getName() { return name; }
        public boolean isPaired() { return paired; }
    }

}
