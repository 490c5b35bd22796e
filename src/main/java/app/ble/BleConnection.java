/*
 * Declares the operations of a BLE GATT link and a singleton factory that opens one. The factory
 * starts a dedicated looper thread, builds a BleGattConnection around a handler-backed command
 * queue, and asks the device to connect with a GattCallback that reposts every event onto that
 * same handler for the connection to handle. If any step fails, the worker thread is stopped
 * before the original error propagates unchanged.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.functions.Producer;
import app.functions.QuadFunction;
import app.thread.ThreadFactory;
import bluetooth.ConnectionLock;
import bluetooth.GattService;

import java.io.IOException;
import java.util.List;


public interface BleConnection {
    void closeGatt();

    void connect();

    List<GattService> discoverServices()
            throws IOException, InterruptedException;

    void disconnectGatt();

    boolean isConnected();

    void readCharacteristic(BluetoothGattCharacteristic characteristic);

    void setListener(kotlin.jvm.functions.Function0<kotlin.Unit> listener);


    void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled);

    void shutdown();

    void writeCharacteristic(
            BluetoothGattCharacteristic characteristic, byte[] value, int type);

    BleConnection.GattConnector FACTORY = GattConnector.INSTANCE;

    final class GattConnector implements QuadFunction<String, Context, BluetoothDevice, ConnectionLock, BleConnection> {
        static final BleConnection.GattConnector INSTANCE = new BleConnection.GattConnector();

        private GattConnector() {
        }

        @Override
        public BleConnection invoke(final String tag, final Context context, final BluetoothDevice device, final ConnectionLock connectionLock) {
            // Declared outside the try so the catch block can stop the thread when a later step
            // fails.
            HandlerThread handlerThread = null;
            try {
                // The thread name comes from the tag, e.g. tag "reader" gives
                // "reader-gatt-worker"; the looper callback does nothing.
                handlerThread = ThreadFactory.Companion.newLooperThread(tag + "-gatt-worker", looper -> kotlin.Unit.INSTANCE);
                // The thread must be started before getLooper is called, otherwise no looper
                // exists for the handler.
                handlerThread.start();
                final Handler handler = new Handler(handlerThread.getLooper());
                final BleGattConnection bleGattConnection = new BleGattConnection(device.getAddress(), new HandlerCommandQueue(handler), connectionLock, new GattServiceFactoryImpl());
                // autoConnect is false, so this is a direct connection attempt; the connection
                // object doubles as the listener that receives the reposted callbacks.
                final BluetoothGatt bluetoothGatt = device.connectGatt(context, false, new GattCallback(handler, bleGattConnection));
                // A null result means the connect could not be started; it becomes an IOException
                // that the catch below handles like any other failure.
                if (bluetoothGatt != null) {
                    return bleGattConnection;
                }
                throw new IOException("Can't open GATT connection");
            } catch (Throwable t) {
                // Null only when creating the thread itself failed.
                if (handlerThread != null) {
                    handlerThread.quit();
                }
                // rethrow never returns, so the original Throwable, checked or not, reaches the
                // caller as is and this throw is never reached.
                throw rethrow(t);
            }
        }

        // Throws the given exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
