/*
 * Discovers and caches the services of a classic Bluetooth device, and tears them down when its
 * controller stops. discoverServices builds one Service2 for each SDP UUID through the injected
 * ServiceFactory and caches the list. If the device reports no UUIDs, the caller starts an SDP
 * fetch and waits on a condition, which onServicesDiscovered or a stop signals. The observer
 * registered in the constructor handles Disabled or Stopped by clearing the cache, marking the
 * peripheral stopped and closing the services; on Working it clears the stopped flag. The lock
 * guards cache building and the stop transition, and the volatile fields let the fast paths read
 * without it.
 */
package bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import app.logging.Logger2;
import app.observable.Observer;
import app.sdk.info.BluetoothState;
import app.thread.Dispatcher;
import bluetooth.BluetoothProviderKt;
import bluetooth.BondWaiter;
import bluetooth.ChunkedWriteOperation;
import bluetooth.CommandingController;
import bluetooth.DeviceController;
import bluetooth.GattService;
import kotlin.Unit;

public final class ClassicPeripheral implements Peripheral {

    public final BluetoothState bluetoothState;
    public final BluetoothDevice device;
    public final BondWaiter bondWaiter;
    public final long discoveryTimeout;
    public final TimeUnit timeUnit;
    /**
     * Null until discovery succeeds, and null again after a stop. It is written only while holding
     * lock, but the fast paths read it without the lock.
     */
    public volatile ServiceList cachedServices;
    public final ServiceFactory serviceFactory;

    /**
     * Makes discovery and the stop handler run one at a time. condition is the single wait queue
     * for both SDP results and stops.
     */
    public final ReentrantLock lock;

    public final Condition condition;

    public final String address;
    /**
     * Set by the Disabled or Stopped observer and cleared on Working. discoverServices throws
     * while it is true.
     */
    public volatile boolean stopped;

    public static final class ServiceList {
        public final List<Service2> services;

        public ServiceList(List<? extends Service2> services) {
            // Unchecked cast from a list of some Service2 subtype. The shown code only iterates
            // the result.
            this.services = (List<Service2>) services;
        }
    }

    public ClassicPeripheral(CommandingController controller, BluetoothState bluetoothState, BluetoothDevice device, ServiceFactory serviceFactory, BondWaiter bondWaiter, long discoveryTimeout, TimeUnit timeUnit, Dispatcher dispatcher) {
        this.bluetoothState = bluetoothState;
        this.device = device;
        this.serviceFactory = serviceFactory;
        this.bondWaiter = bondWaiter;
        this.discoveryTimeout = discoveryTimeout;
        this.timeUnit = timeUnit;
        lock = new ReentrantLock();
        condition = lock.newCondition();
        address = device.getAddress();
        controller.getState().addObserverWithContext(new Observer<DeviceController.State>() {

            @Override
            public void onEvent(DeviceController.State value) {
                if (value instanceof DeviceController.State.Disabled ||
                        value instanceof DeviceController.State.Stopped) {

                    List<Service2> services;

                    // Clearing the cache, setting stopped and calling signalAll all happen under
                    // the lock. A discoverer blocked in await therefore wakes, sees stopped and
                    // throws, instead of waiting out the whole timeout.
                    lock.lock();
                    try {
                        final ServiceList list = cachedServices;
                        cachedServices = null;
                        stopped = true;
                        condition.signalAll();
                        services = list != null ? list.services : null;
                    } finally {
                        lock.unlock();
                    }

                    // Closing runs after unlock, so discovery callers are not held up by close
                    // calls. An IOException is logged and the remaining services are still closed.
                    if (services != null) {
                        for (Service2 service : services) {
                            try {
                                service.close();
                            } catch (IOException exception) {
                                BluetoothProviderKt.getBluetooth(Logger2.Companion).error("Closing a service of " + address + " failed", exception);
                            }
                        }
                    }
                } else if (value instanceof DeviceController.State.Working) {
                    // Written without the lock. Because the cache was cleared at the stop, the
                    // next discoverServices call rebuilds the services from scratch.
                    stopped = false;
                }
            }

            // Rethrows a checked exception unchanged without declaring it.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }

        }, dispatcher);
    }

    public final boolean isBondingRequired() {
        // False whenever Bluetooth is off, so with the adapter disabled discovery skips the
        // bonding error and goes on to the SDP checks.
        return bluetoothState.isEnabled() && device.getBondState() != BluetoothDevice.BOND_BONDED;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public List<GattService> getServices() throws IOException, InterruptedException {
        // Raw cast that exposes the cached Service2 list as GattService, which Service2 extends.
        return (List<GattService>) (List) discoverServices().services;
    }

    @Override
    public ChunkedWriteOperation bond(long timeout, TimeUnit timeUnit) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return ChunkedWriteOperation.AlreadyBonded;
        }

        try {
            // Waits up to 40 seconds. On timeout it logs and returns Failed. If the wait ends in
            // time, it reads the bond state again and returns Failed unless the state is
            // BOND_BONDED.
            if (!bondWaiter.awaitBonded(40L, TimeUnit.SECONDS)) {
                BluetoothProviderKt.getBluetooth(Logger2.Companion).log("Timeout reached while bonding to " + device.getAddress(), null);
                return ChunkedWriteOperation.Failed;
            } else {
                return device.getBondState() == BluetoothDevice.BOND_BONDED ? ChunkedWriteOperation.Bonded : ChunkedWriteOperation.Failed;
            }
        } catch (IOException exception) {
            BluetoothProviderKt.getBluetooth(Logger2.Companion).error("Bonding to " + device.getAddress() + " failed", exception);
            return ChunkedWriteOperation.Failed;
        }
    }

    @Override
    public void setShutdownListener(kotlin.jvm.functions.Function0<Unit> listener) {
        // Always throws: this peripheral has no shutdown listener.
        throw new RuntimeException("Not supported on classic bluetooth peripheral");
    }

    /**
     * Returns the cached list, or builds it once. The stopped, bonding and cache checks run first
     * without the lock, then again under the lock, because another thread may have stopped the
     * peripheral or filled the cache in between.
     */
    public final ServiceList discoverServices() throws IOException, InterruptedException {
        if (stopped) {
            throw new IOException("Peripheral is stopped");
        }

        if (isBondingRequired()) {
            throw new BondingRequiredException();
        }

        ServiceList cached = cachedServices;
        if (cached != null) {
            return cached;
        }

        lock.lock();
        try {
            if (stopped) {
                throw new IOException("Peripheral is stopped");
            }

            if (isBondingRequired()) {
                throw new BondingRequiredException();
            }

            cached = cachedServices;
            if (cached != null) {
                return cached;
            }

            // If the device already knows its UUIDs, SDP is skipped. A null or empty array starts
            // fetchUuidsWithSdp and a wait for onServicesDiscovered.
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null || uuids.length == 0) {
                device.fetchUuidsWithSdp();

                // await releases the lock while it waits, so other callers can enter and wait as
                // well. It returns false when discoveryTimeout passes with no signal, for example
                // after 30 seconds with the factory default.
                if (!condition.await(discoveryTimeout, timeUnit)) {
                    throw new IOException("Can't discover services from " + device.getName());
                }

                // A wake-up caused by the stop observer arrives here and fails.
                if (stopped) {
                    throw new IOException("Peripheral is stopped");
                }
            }

            // While this caller waited with the lock released, another caller may have built the
            // cache.
            cached = cachedServices;
            if (cached != null) {
                return cached;
            }

            ParcelUuid[] parcelUuids = device.getUuids();
            // A non-null empty array is not an error: it produces an empty service list, which is
            // cached.
            if (parcelUuids == null) {
                throw new IOException("SDP request timeout. Most probably device is unreachable.");
            }

            Collection<Service2> items = new ArrayList<>(parcelUuids.length);
            for (ParcelUuid parcelUuid : parcelUuids) {
                items.add(serviceFactory.createService(parcelUuid.getUuid()));
            }

            // Services follow the device's UUID order, so two UUIDs give a two-element list in
            // that order.
            List<Service2> services = kotlin.collections.CollectionsKt.toList(items);

            cachedServices = new ServiceList(services);
            return cachedServices;

        } finally {
            lock.unlock();
        }
    }


    @Override
    public void setMtu(int mtu) {
        // Before discovery, or after a stop, there are no services to update. The MTU is not
        // stored for services created later.
        ServiceList list = cachedServices;
        if (list == null) {
            return;
        }

        for (Service2 service : list.services) {
            service.setMtu(mtu);
        }
    }

    @Override
    public void onServicesDiscovered() {
        // signalAll must be called while holding the lock. It wakes every caller waiting on the
        // SDP fetch.
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

}
