package com.torlatro.sdk.feature.cardreader.readers.core.update

/**
 * What a reader session knows of its descriptor (firmware/configuration) update: none asked for,
 * skipped, in progress, or an amount-driven interval ([Amount.amount] is the share done, 0.0..1.0).
 */
interface DescriptorUpdateResult {

    interface Progress : DescriptorUpdateResult {
        val progress: Double
    }

    object None : DescriptorUpdateResult

    object Skipped : DescriptorUpdateResult

    class Amount(val amount: Double) : DescriptorUpdateResult
}
