/*
 * Defines the peripheral contract on top of BluetoothSocket2, with a singleton Factory that builds
 * ClassicPeripheral instances. createWithDefaults first swaps in defaults for the arguments
 * flagged in mask, then calls create.
 */
package bluetooth2;

import android.bluetooth.BluetoothDevice;

import java.util.concurrent.TimeUnit;

import app.sdk.info.BluetoothState;
import app.thread.Dispatcher;
import bluetooth.BluetoothSocket2;
import bluetooth.BondWaiter;
import bluetooth.ChunkedWriteOperation;
import bluetooth.CommandingController;
import bluetooth.DeviceController;

public interface Peripheral extends BluetoothSocket2 {

    /**
     * Shared singleton, so callers reach the factory through the interface.
     */
    Factory factory = Factory.INSTANCE;

    ChunkedWriteOperation bond(long timeout, TimeUnit timeUnit);

    void setMtu(int mtu);

    void onServicesDiscovered();

    final class Factory {

        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        // Replaces every argument whose bit is set in mask with its default value.
        public static Peripheral createWithDefaults(
                Factory factory,
                CommandingController controller,
                BluetoothState bluetoothState,
                BluetoothDevice device,
                ServiceFactory serviceFactory,
                Dispatcher dispatcher,
                BondWaiter bondWaiter,
                long timeout,
                TimeUnit timeUnit,
                int mask,
                Object marker
        ) {
            Dispatcher actualDispatcher = dispatcher;
            // Bit 0x10 swaps in the dispatcher. It is resolved before bit 0x20 because the default
            // BondWaiter is built with the resolved dispatcher.
            if ((mask & 0x10) != 0) {
                actualDispatcher = DeviceController.Factory.getTag();
            }

            BondWaiter actualBondWaiter = bondWaiter;
            if ((mask & 0x20) != 0) {
                actualBondWaiter = BondWaiter.Companion.create(device, controller, actualDispatcher);
            }

            // Example: mask 0xF0 swaps in the dispatcher, the bond waiter, 30 and SECONDS. Bits
            // below 0x10 are never read, so the controller, state, device and service factory are
            // always used as passed.
            long actualTimeout = (mask & 0x40) != 0 ? 30L : timeout;
            TimeUnit actualTimeUnit = (mask & 0x80) != 0 ? TimeUnit.SECONDS : timeUnit;

            return factory.create(
                    controller,
                    bluetoothState,
                    device,
                    serviceFactory,
                    actualDispatcher,
                    actualBondWaiter,
                    actualTimeout,
                    actualTimeUnit
            );
        }

        public final Peripheral create(
                CommandingController controller,
                BluetoothState bluetoothState,
                BluetoothDevice device,
                ServiceFactory serviceFactory,
                Dispatcher dispatcher,
                BondWaiter bondWaiter,
                long timeout,
                TimeUnit timeUnit
        ) {
            // The constructor takes these arguments in a different order: dispatcher moves to the
            // end.
            return new ClassicPeripheral(controller, bluetoothState, device, serviceFactory, bondWaiter, timeout, timeUnit, dispatcher);
        }
    }
}
