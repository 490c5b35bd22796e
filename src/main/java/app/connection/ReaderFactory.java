/*
 * Chooses the ReaderStateListener implementation for a card reader from its model. DatecsV1 and
 * DatecsV2 open a channel through the DeviceController for the given MAC address, with argument 1
 * or 2, and wrap it in a payment state machine. DatecsTouchV1 is built by the CardReaderFactory.
 * The state listener holder is not read, and userConfigs and usbComponentManager are used only for
 * DatecsV2.
 */
package app.connection;

import com.torlatro.android.entities.UserConfig;

import app.cardpayment.statemachine.CardReaderFactory;
import app.observable.Observable;
import app.payment4.ConnectionController;

import bluetooth.BluetoothSocket2;
import bluetooth.DeviceController;

import card.reader.CardReaderInfo;
import card.reader.ReaderStateListener;

import kotlin.NoWhenBranchMatchedException;

import payment.state.PaymentStateMachine;
import payment.state.PaymentStateMachine2;

import usb.UsbComponentManager;
import usb.transport.TransportUtil;

public final class ReaderFactory {
    public static ReaderStateListener createReader(
        ReaderStateListener.StateListenerHolder stateListenerHolder,
        CardReaderFactory factory,
        DeviceController deviceController,
        String mac,
        CardReaderInfo readerDescriptor,
        Observable<UserConfig> userConfigs, UsbComponentManager usbComponentManager
    ) {
        ReaderStateListener stateListener;
        switch (readerDescriptor.getModel()) {
            case DatecsV1:
                stateListener =
                    new PaymentStateMachine(
                        deviceController.openChannel(mac, 1),
                        readerDescriptor.getName()
                    );
                break;
            case DatecsV2:
                // PaymentStateMachine2 and the ConnectionController both receive this one socket,
                // so both work on the same channel.
                BluetoothSocket2 socket = deviceController.openChannel(mac, 2);
                // The transport is built from the USB component manager with the reader's name and
                // serial, then paired with the socket in a ConnectionController.
                TransportUtil connectionController = TransportUtil.Companion
                    .createTransport(usbComponentManager, readerDescriptor.getName(), readerDescriptor.getSerial());
                ConnectionController transportConnection = ConnectionController.ConnectionFactory.create(socket, connectionController);
                stateListener =
                    new PaymentStateMachine2(
                        socket, readerDescriptor.getName(), readerDescriptor.getColor(), userConfigs, transportConnection
                    );
                break;
            case DatecsTouchV1:
                stateListener = factory.createReader();
                break;
            // Any model not listed has no implementation here and throws
            // NoWhenBranchMatchedException.
            default:
                throw new NoWhenBranchMatchedException();
        }

        return stateListener;
    }
}
