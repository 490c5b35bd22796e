/*
 * Provides shared helpers for reader configuration: a lazily built logger, per-model config paths,
 * and a freshness check for stored config entries. The model checks are exhaustive "when"
 * expressions, so adding a ReaderModel value fails compilation until these branches are extended.
 */
package app.cardreader.configurator

import app.device.status.ConfigEntry
import app.logging.Logger2
import card.reader.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.concurrent.TimeUnit

private val DAY_IN_MILLIS = TimeUnit.DAYS.toMillis(1)

private val LOGGER by lazy { Logger2.create("ReaderConfigurator") }

internal val Logger2.Companion.ReaderConfigurator: Logger2
    get() = LOGGER

internal fun ReaderModel.getConfigPath(): String {
    return when (this) {
        ReaderModel.DatecsV1,
        ReaderModel.DatecsV2,
        ReaderModel.DatecsTouchV1 -> "datecs/config"
    }
}

internal fun ReaderModel.isDatecsModel(): Boolean {
    return when (this) {
        ReaderModel.DatecsV1,
        ReaderModel.DatecsV2,
        ReaderModel.DatecsTouchV1 -> true
    }
}

/**
 * An entry matches only if it is under one day old and both versions are equal. With updateTime
 * 1000, a timeStamp of 86,400,999 is exactly one day later and fails. A timeStamp of 999, earlier
 * than the update, also fails.
 */
internal fun ConfigEntry.matches(timeStamp: Long, versions: ReaderSoftwareInfo): Boolean {
    return (timeStamp >= this.updateTime) &&
            ((timeStamp - this.updateTime) < DAY_IN_MILLIS) &&
            (versions.softwareVersionName == this.softwareVersion) &&
            (versions.firmwareVersion == this.firmwareVersion)
}
