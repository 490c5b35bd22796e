/*
 * Defines a single-model scanner: start and stop switch between ScannerIdle and ScannerActive,
 * which carries the model, its running ModelScanner and the devices found so far.
 */
package cardreader.pairing

import app.observable.Observable
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface ReaderModelScanner {

    val state: Observable<ScannerState>

    fun start(model: ReaderModel)

    fun stop()

    sealed class ScannerState {
        object ScannerIdle : ScannerState()

        class ScannerActive(val model: ReaderModel,
                            val devices: List<ReaderInfo>,
                            val modelScanner: ModelScanner
        ) : ScannerState()
    }
}
