/*
 * Lazily creates one Logger2 named ReaderUpdater and returns that same instance on every
 * getUpdater call.
 */
package app.reader.update

import app.logging.Logger2

object ReaderUpdaterHolder {

    fun getUpdater(scope: Logger2.Companion) = updaterLazy.value

    private val updaterLazy = lazy { Logger2.create("ReaderUpdater") }

}
