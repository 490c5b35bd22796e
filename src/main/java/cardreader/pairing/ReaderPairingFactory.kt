/*
 * Assembles pairing sessions: each getSession call builds a new PairingController with a random
 * UUID and hands it this class's private creators as factories. The controller can then make
 * loaders, model pickers, scanners and bonders itself from the stored dependencies.
 */
package cardreader.pairing

import analytics.dispatch.EventTracker2
import app.cardreader.session.ReaderController
import app.observable.Observable
import app.thread.Dispatcher
import app.update.storage.KeyManager
import bluetooth.DeviceController
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import usb.UsbComponentManager
import java.util.UUID

class ReaderPairingFactory(
    private val session: ReaderController,
    private val analytics: EventTracker2,
    private val settings: KeyManager,
    private val transport: DeviceController,
    private val userConfig: Observable<UserConfig?>,
    private val dispatcher: Dispatcher,
    private val stateStore: card.reader.ReaderController?,
    private val readerConfig: UsbComponentManager
) : ReaderSessionModule {

    override fun getSession(): PairingController = PairingController.create(
        UUID.randomUUID(), session, analytics, ::createReaderInfoLoader, ::createReaderModelPicker, ::createReaderScanner, ::createReaderBonder, dispatcher
    )

    /**
     * The bonder gets transport as its DeviceController, settings as its KeyManager and
     * readerConfig as its UsbComponentManager.
     */
    private fun createReaderBonder(model: ReaderModel, reader: ReaderInfo) = ReaderBonder.create(
        transport, session, settings, model, reader.name, reader.imageUrl, reader.color, userConfig, readerConfig
    )

    /**
     * Passes along stateStore, which may be null.
     */
    private fun createReaderInfoLoader() = UserConfigController.create(
        dispatcher, session, stateStore
    )

    /**
     * The picker reuses createReaderScanner, so it and the controller build scanners the same way.
     */
    private fun createReaderModelPicker(): ModelSelector = ModelSelector.create(
        userConfig, dispatcher, ::createReaderScanner
    )

    private fun createReaderScanner(model: ReaderModel): ModelScanner = ModelScanner.create(model, transport, stateStore)
}
