package feature

import cardreader.feature.CardReaderFeatureImpl

/** Holds the card-reader feature's components once CardReaderFeature.internalInit has built them. */
object CardReaderFeatureHolder {
    @Volatile
    private var components: CardReaderFeatureImpl? = null

    fun get(): CardReaderFeatureImpl? = components

    fun set(value: CardReaderFeatureImpl) {
        components = value
    }
}
