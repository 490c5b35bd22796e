package com.torlatro.sdk.feature.cardreader.readers.core.update

/**
 * What a reader session knows of its descriptor (firmware/configuration) update: none asked for,
 * skipped, or in progress ([Progress.progress] is the percentage done: the connection's update interval).
 */
interface DescriptorUpdateResult {

    interface Progress : DescriptorUpdateResult {
        val progress: Double
    }

    object None : DescriptorUpdateResult

    object Skipped : DescriptorUpdateResult
}
