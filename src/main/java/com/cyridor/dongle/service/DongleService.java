/*
 * Finds Bluetooth devices by LE scan, hands out connections to them and closes connections once
 * they go idle. Scanned devices are cached by address in devices: scanForDevice and finishScan
 * fill the cache, and getConnectionAsync and connectByAddress read it. Open RFCOMM links sit in
 * connectionExpiries with an expiry time, which successful writes push later through
 * touchConnection, and scheduleIdleCheck posts disconnectIfIdle to close them once that time
 * passes. Periodic readers, keyed by address, repeatedly call acceptOffer or declineOffer, which
 * do their work on asyncHandler. onDestroy closes the connections in connectionExpiries, stops the
 * readers and quits all three looper threads.
 */
package com.cyridor.dongle.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kb.ConnectionCallback;

import kb.ResultCallback;

import driver.rpc.RemoteJobService;

import driver.rpc.ServiceBinder;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public final class DongleService extends Service implements RemoteJobService {

    private final ServiceBinder binder;
    /**
     * Insertion-ordered map from each tracked connection to the System.currentTimeMillis time
     * after which it counts as idle. Every access locks on the map, and findConnection drops
     * unusable entries while it searches.
     */
    private final Map<DeviceConnection, Long> connectionExpiries;
    /**
     * A connection held by a task here is still found by findConnection and named by queryParams,
     * and disconnectIfIdle never closes it.
     */
    private final List<KeepAliveTask> keepAliveTasks;
    /**
     * Keyed by device address; submitBid replaces any existing reader for that address.
     */
    private final Map<String, PeriodicReader> periodicReaders;
    /**
     * DongleDevice cache keyed by Bluetooth address; scans add entries and only onDestroy clears
     * them.
     */
    private final Map<String, DongleDevice> devices;
    /**
     * intervalHandler runs keep-alive writes. asyncHandler runs scan timeouts, offers, idle checks
     * and readers. connectHandler is handed to each DongleDevice for its GATT callbacks.
     */
    private final mb.LooperThread intervalHandler;
    private final mb.LooperThread asyncHandler;
    private final mb.LooperThread connectHandler;

    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The idle period added to the current time for each expiry. It is also the scanForDevice
     * timeout and the extra delay in each reader's interval. Only removeJob changes it.
     */
    private long timeoutMillis = 500L;

    public DongleService() {
        binder = new ServiceBinder(this);
        connectionExpiries = new LinkedHashMap<>();
        keepAliveTasks = new LinkedList<>();
        periodicReaders = new HashMap<>();
        devices = new HashMap<>();
        intervalHandler = new mb.LooperThread("DongleIntervals");
        asyncHandler = new mb.LooperThread("DongleAsyncEvents");
        connectHandler = new mb.LooperThread("LeConnectHandler");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Check if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            // Without an adapter no RFCOMM socket can be created and no bonded devices can be
            // listed, so the service stops itself.
            stopSelf();
        }
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        // The keys are copied first, so disconnect (whose listeners may remove entries from
        // connectionExpiries) runs without the map lock and never changes the map during
        // iteration.
        List<DeviceConnection> open;
        synchronized (connectionExpiries) {
            open = new ArrayList<>(connectionExpiries.keySet());
        }
        for (DeviceConnection key : open) {
            key.disconnect();
            key.closeResources();
        }
        synchronized (connectionExpiries) {
            connectionExpiries.clear();
        }
        synchronized (devices) {
            devices.clear();
        }
        synchronized (periodicReaders) {
            for (PeriodicReader value : periodicReaders.values()) {
                value.stop();
            }
            periodicReaders.clear();
        }
        intervalHandler.quit();
        asyncHandler.quit();
        connectHandler.quit();
    }

    @Override
    public void fetchJobs(long scanTimeMillis, final ResultCallback<List<DongleDevice>> deviceCallback) {
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final List<BluetoothDevice> devices = new ArrayList<>();
        final no.nordicsemi.android.support.v18.scanner.ScanCallback callback = new no.nordicsemi.android.support.v18.scanner.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice d = result.getDevice();
                // A device that goes out of range during the scan is removed again; bonded devices
                // are never added.
                if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    devices.remove(d);
                } else if (!devices.contains(d) && d.getBondState() == BluetoothDevice.BOND_NONE) {
                    // Insertion at -index - 1 keeps the list sorted by name. When a device's name
                    // equals one already listed (two null names count as equal), binarySearch
                    // returns index >= 0 and the new device is inserted at that index.
                    int index = Collections.binarySearch(devices, d, (left, right) -> compareByName(left, right));
                    devices.add(index < 0 ? -index - 1 : index, d);
                }
            }

            // Puts null names before every non-null name and otherwise uses String.compareTo. For
            // example, (null, "A") gives -1, ("A", null) gives 1, and two nulls or two equal names
            // give 0.
            private static int compareByName(BluetoothDevice base, BluetoothDevice candidate) {
                String baseName = base.getName();
                String candidateName = candidate.getName();
                if (baseName != candidateName && (baseName == null || !baseName.equals(candidateName))) {
                    if (baseName != null) {
                        if (candidateName != null) {
                            return baseName.compareTo(candidateName);
                        }
                        return 1;
                    }
                    return -1;
                }
                return 0;
            }
        };
        // An empty filter list reports every advertiser, and a zero report delay delivers each
        // result as it arrives.
        ScanSettings settings =
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0L)
                        .setLegacy(false)
                        .setPhy(255)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .build();
        scanner.startScan(Collections.emptyList(), settings, callback);
        asyncHandler.getHandler().postDelayed(() -> finishScan(scanner, callback, devices, deviceCallback), scanTimeMillis);
    }

    /**
     * Lookup and insert share one lock, so a DongleDevice already cached for an address is reused
     * and two finishing scans cannot create two wrappers for it.
     */
    private void finishScan(BluetoothLeScannerCompat scanner, no.nordicsemi.android.support.v18.scanner.ScanCallback callback, List<BluetoothDevice> devices, ResultCallback<List<DongleDevice>> deviceCallback) {
        scanner.stopScan(callback);
        List<DongleDevice> scannedDevices = new LinkedList<>();
        for (BluetoothDevice device : devices) {
            DongleDevice dongle;
            synchronized (this.devices) {
                dongle = this.devices.get(device.getAddress());
                if (dongle == null) {
                    dongle = new DongleDevice(this, device, connectHandler);
                    this.devices.put(device.getAddress(), dongle);
                }
            }
            scannedDevices.add(dongle);
        }
        deviceCallback.onResult(scannedDevices);
    }

    /**
     * On a cache hit the callback runs at once on the caller's thread. Otherwise a scan runs until
     * the address is seen, then stops, caches the device and calls back on the scan callback's
     * thread. A scan that has not seen the address after timeoutMillis is stopped without a
     * callback.
     */
    public void scanForDevice(String address, ResultCallback<DongleDevice> callback) {
        DongleDevice device;
        synchronized (devices) {
            device = devices.get(address);
        }
        if (device != null) {
            callback.onResult(device);
        } else {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            no.nordicsemi.android.support.v18.scanner.ScanCallback scanCallback = new no.nordicsemi.android.support.v18.scanner.ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice d = result.getDevice();
                    // Addresses are compared by exact string equality, and match-lost reports are
                    // ignored.
                    if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST && d.getAddress().equals(address)) {
                        DongleDevice device = new DongleDevice(DongleService.this, d, connectHandler);
                        scanner.stopScan(this);
                        synchronized (devices) {
                            // This newer wrapper replaces any wrapper that another scan cached for
                            // the same address.
                            devices.put(address, device);
                        }
                        callback.onResult(device);
                    }
                }
            };
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L);
            // The legacy, PHY and match-mode settings are applied only on API 26 and later.
            if (Build.VERSION.SDK_INT >= 26) {
                settingsBuilder.setLegacy(false)
                        .setPhy(255)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            ScanSettings settings = settingsBuilder.build();
            scanner.startScan(Collections.emptyList(), settings, scanCallback);
            // The timeout uses timeoutMillis as read now; a later removeJob does not move this
            // pending stop.
            asyncHandler.getHandler().postDelayed(() -> scanner.stopScan(scanCallback), timeoutMillis);
        }
    }

    @Override
    public void cancelOffer(String id) {
        synchronized (periodicReaders) {
            PeriodicReader reader = periodicReaders.get(id);
            if (reader != null) {
                reader.stop();
            }
        }
    }

    @Override
    public void submitBid(String address, UUID serviceUuid, UUID inputUuid, UUID outputUuid, boolean isNotify, long intervalMillis) {
        synchronized (periodicReaders) {
            cancelOffer(address);
            periodicReaders.put(address, new PeriodicReader(address, intervalMillis + timeoutMillis, serviceUuid, inputUuid, outputUuid, isNotify, this, asyncHandler));
        }
    }

    @Override
    public List<String> getPendingIds() {
        synchronized (periodicReaders) {
            return new ArrayList<>(periodicReaders.keySet());
        }
    }

    @Override
    public void removeJob(long millis) {
        long change = Math.max(0, millis) - timeoutMillis;
        timeoutMillis += change;
        synchronized (periodicReaders) {
            for (PeriodicReader reader : periodicReaders.values()) {
                reader.setInterval(reader.getInterval() + change);
            }
        }
    }


    @Override
    public void acceptOffer(String address, UUID serviceUuid, UUID outputUuid, UUID controlUuid, ConnectionCallback callback) {
        // Posting to asyncHandler lets the caller return at once. The callback later gets an
        // existing or new connection, and an idle check is scheduled after the callback returns.
        asyncHandler.getHandler().post(() -> connectAndDeliver(address, serviceUuid, outputUuid, controlUuid, callback));
    }

    @Override
    public void declineOffer(String address, UUID serviceUuid, UUID inputUuid, UUID outputUuid, ConnectionCallback callback) {
        // Connects over GATT to a cached or newly scanned device, hands the connection to the
        // callback and disconnects it right after.
        asyncHandler.getHandler().post(() -> connectByAddress(address, callback, serviceUuid, inputUuid, outputUuid));
    }

    @Override
    public Map<String, String> queryParams(String unnamedQuery, String unknownQuery) {
        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
        Map<String, String> allNames = new HashMap<>();
        for (BluetoothDevice device : bonded) {
            allNames.put(device.getAddress(), device.getName() == null ? unknownQuery : device.getName());
        }
        synchronized (connectionExpiries) {
            for (DeviceConnection connection : connectionExpiries.keySet()) {
                if (!allNames.containsKey(connection.getAddress())) {
                    allNames.put(connection.getAddress(), resolveName(connection, unnamedQuery, unknownQuery));
                }
            }
        }
        synchronized (keepAliveTasks) {
            for (KeepAliveTask task : keepAliveTasks) {
                DeviceConnection connection = task.getConnection();
                if (!allNames.containsKey(connection.getAddress())) {
                    allNames.put(connection.getAddress(), resolveName(connection, unnamedQuery, unknownQuery));
                }
            }
        }
        return allNames;
    }

    /**
     * Only GATT names get the unnamedQuery prefix: prefix "P-" and name "Tag" give "P-Tag", and a
     * null GATT name gives unknownQuery. Any other connection's name is returned as is, possibly
     * null.
     */
    private static String resolveName(DeviceConnection connection, String unnamedQuery, String unknownQuery) {
        String name = connection.getName();
        return connection instanceof GattConnection
                ? name != null ? String.format("%s%s", unnamedQuery, name) : unknownQuery
                : name;
    }

    /**
     * The delay is the time left before the stored expiry, or 0 when no expiry is stored or it has
     * passed; an expiry 800 ms from now gives 800. A connection not in connectionExpiries, such as
     * a GattConnection, therefore gets a check at once. That check closes it if it is still usable
     * and no keep-alive task holds it.
     */
    public synchronized void scheduleIdleCheck(DeviceConnection connection) {
        long delay = 0L;
        synchronized (connectionExpiries) {
            Long expiry = connectionExpiries.get(connection);
            if (expiry != null) {
                delay = Math.max(0, expiry - System.currentTimeMillis());
            }
        }
        asyncHandler.getHandler().postDelayed(() -> disconnectIfIdle(connection), delay);
    }

    /**
     * If the expiry was pushed later after this check was posted, it posts a new check for the
     * remaining time and returns. A connection owned by a keep-alive task is removed from the map
     * but stays open.
     */
    private void disconnectIfIdle(DeviceConnection connection) {
        synchronized (connectionExpiries) {
            Long expiry = connectionExpiries.get(connection);
            // An entry missing from the map counts as expired; this is how connections that were
            // never tracked here reach the close below.
            if (expiry == null || expiry - System.currentTimeMillis() <= 0) {
                connectionExpiries.remove(connection);
            } else {
                asyncHandler.getHandler().postDelayed(() -> disconnectIfIdle(connection), expiry - System.currentTimeMillis());
                return;
            }
        }
        synchronized (keepAliveTasks) {
            for (KeepAliveTask task : keepAliveTasks) {
                if (task.getConnection().equals(connection)) {
                    return;
                }
            }
        }
        // isUsable skips links already torn down, such as an RfcommConnection whose ACL dropped or
        // whose close was requested.
        if (connection.isUsable()) {
            connection.disconnect();
            connection.closeResources();
        }
    }

    /**
     * Shares the service lock with findConnection and createConnection, so two callers for one
     * address do not both open a socket. Returns null when a new socket fails to connect.
     */
    public synchronized DeviceConnection getOrCreateConnection(String address, UUID uuid) {
        DeviceConnection connection = findConnection(address);
        return connection == null ? createConnection(address, uuid) : connection;
    }

    private void connectAndDeliver(String address, UUID serviceUuid, UUID outputUuid, UUID controlUuid, ConnectionCallback callback) {
        getConnectionAsync(address, serviceUuid, outputUuid, controlUuid, connection -> deliverConnection(callback, connection));
    }

    /**
     * The check is scheduled after the callback returns, so writes made inside the callback have
     * already moved the expiry later through touchConnection. A null connection is passed on
     * without a check.
     */
    private void deliverConnection(ConnectionCallback callback, DeviceConnection connection) {
        callback.onConnection(connection);
        if (connection != null) {
            scheduleIdleCheck(connection);
        }
    }


    /**
     * For an address that is only found by scanning, the connection is likewise delivered and
     * then disconnected.
     */
    private void connectByAddress(String address, ConnectionCallback callback, UUID serviceUuid, UUID inputUuid, UUID outputUuid) {
        DongleDevice device;
        synchronized (devices) {
            device = devices.get(address);
        }
        if (device != null) {
            // A cached device connects at once. Otherwise scanForDevice must find the device
            // first, and a scan that times out never calls back.
            device.connect(connection -> deliverAndDisconnect(callback, connection), serviceUuid, inputUuid, outputUuid);
        } else {
            scanForDevice(address,
                    dongle -> dongle.connect(connection -> deliverAndDisconnect(callback, connection), serviceUuid, inputUuid, outputUuid));
        }
    }

    /**
     * A null connection from a failed GATT connect is dropped without calling the callback, unlike
     * deliverConnection, which passes null on.
     */
    private static void deliverAndDisconnect(ConnectionCallback callback, DeviceConnection connection) {
        if (connection != null) {
            callback.onConnection(connection);
            connection.disconnect();
        }
    }

    private static void connectDevice(ConnectionCallback callback, UUID serviceUuid, UUID inputUuid, UUID outputUuid, DongleDevice dongle) {
        dongle.connect(callback, serviceUuid, inputUuid, outputUuid);
    }

    /**
     * Tries, in order: a tracked or keep-alive connection for the address; a new RFCOMM socket
     * using serviceUuid when no DongleDevice is cached; or a GATT connect through the cached
     * device. The first two call back synchronously, the RFCOMM path possibly with null. The GATT
     * path calls back later through prepareConnection.
     */
    private void getConnectionAsync(String address, UUID serviceUuid, UUID inputUuid, UUID outputUuid, ConnectionCallback callback) {
        DeviceConnection existing = findConnection(address);
        if (existing != null) {
            callback.onConnection(existing);
        } else {
            DongleDevice device;
            synchronized (devices) {
                device = devices.get(address);
            }
            if (device == null) {
                callback.onConnection(getOrCreateConnection(address, serviceUuid));
            } else {
                device.connect(connection -> prepareConnection(callback, connection), serviceUuid, inputUuid, outputUuid);
            }
        }
    }

    private void prepareConnection(ConnectionCallback callback, DeviceConnection connection) {
        if (connection == null) {
            callback.onConnection(null);
            return;
        }
        // These listeners drop the map entry on disconnect and restore an expiry on each connect
        // notification. addConnectListener runs updateExpiry at once if the connection is already
        // connected.
        if (connection instanceof RfcommConnection) {
            connection.addDisconnectListener(c -> {
                synchronized (connectionExpiries) {
                    connectionExpiries.remove(c);
                }
            });
            connection.addConnectListener(this::updateExpiry);
        }
        callback.onConnection(connection);
    }

    /**
     * connect registers the ACL receiver and marks the link connected. The expiry is stored only
     * after that, so a socket that throws leaves nothing in the map. Each successful write then
     * pushes the expiry later through touchConnection.
     */
    private synchronized DeviceConnection createConnection(String address, UUID uuid) {
        DeviceConnection connection;
        try {
            connection = new RfcommConnection(DongleService.this, uuid, bluetoothAdapter.getRemoteDevice(address), asyncHandler);
            // Added before connect, so markConnected's refresh reaches touchConnection. That call
            // changes nothing yet because the map has no entry; updateExpiry below adds it.
            connection.addRefreshListener(this::touchConnection);
            connection.connect();
        } catch (IOException e) {
            // The constructor throws when the insecure fallback also fails.
            return null;
        }
        updateExpiry(connection);
        return connection;
    }

    /**
     * Searches tracked connections first, pruning unusable ones as it goes. It then checks
     * keep-alive tasks, whose connections are returned without a usability check. The first
     * address match wins; otherwise it returns null.
     */
    private synchronized DeviceConnection findConnection(String address) {
        synchronized (connectionExpiries) {
            for (Iterator<DeviceConnection> itr = connectionExpiries.keySet().iterator(); itr.hasNext(); ) {
                DeviceConnection connection = itr.next();
                if (!connection.isUsable()) {
                    itr.remove();
                } else if (connection.getAddress().equals(address)) {
                    return connection;
                }
            }
        }
        synchronized (keepAliveTasks) {
            for (KeepAliveTask task : keepAliveTasks) {
                if (task.getConnection().getAddress().equals(address)) {
                    return task.getConnection();
                }
            }
        }
        return null;
    }

    /**
     * Inserts or replaces, so unlike touchConnection it also starts tracking a new connection.
     */
    private void updateExpiry(DeviceConnection connection) {
        synchronized (connectionExpiries) {
            connectionExpiries.put(connection, System.currentTimeMillis() + timeoutMillis);
        }
    }

    /**
     * Never adds an entry, so a write on a connection already dropped from the map does not bring
     * it back. For example, a write at time T with timeout 500 moves the expiry to T + 500.
     */
    private void touchConnection(DeviceConnection connection) {
        synchronized (connectionExpiries) {
            if (connectionExpiries.containsKey(connection)) {
                connectionExpiries.put(connection, System.currentTimeMillis() + timeoutMillis);
            }
        }
    }

    /**
     * Removes only the first task for the connection and stops it, so that task does not repost
     * itself.
     */
    private void stopKeepAlive(DeviceConnection toStop) {
        for (ListIterator<KeepAliveTask> taskItr = keepAliveTasks.listIterator(); taskItr.hasNext(); ) {
            KeepAliveTask task = taskItr.next();
            if (task.getConnection().equals(toStop)) {
                taskItr.remove();
                task.stop();
                break;
            }
        }
    }

    /**
     * Writes pendingBytes to its connection on intervalHandler and reposts itself every intervalMs
     * while running. It removes itself once the connection is unusable.
     */
    private class KeepAliveTask implements Runnable {
        private DeviceConnection connection;
        private byte[] pendingBytes;
        private long intervalMs;
        private AtomicBoolean running;
        DongleService service;

        @Override
        public void run() {
            if (!connection.isUsable()) {
                service.stopKeepAlive(connection);
            } else {
                // The result is not checked. A failed RfcommConnection write closes its socket,
                // which the next run sees through isUsable.
                connection.write(pendingBytes);
                synchronized (running) {
                    if (running.get()) {
                        service.intervalHandler.getHandler().postDelayed(this, intervalMs);
                    }
                }
            }
        }

        public void stop() {
            synchronized (running) {
                running.set(false);
            }
        }

        public DeviceConnection getConnection() {
            return connection;
        }
    }
}
