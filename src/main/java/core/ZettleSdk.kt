package core

import analytics.dispatch.EventTracker2
import com.torlatro.sdk.features.FeatureConf

/**
 * The SDK's registry: the features added to the config builder, by their ID, and the event
 * tracker the SDK reports to. Filled by TorlatroLauncher.start.
 */
object ZettleSdk {
    private val features = LinkedHashMap<String, FeatureConf>()
    private var eventTracker: EventTracker2? = null

    @JvmStatic
    fun features(): Map<String, FeatureConf> = features

    @JvmStatic
    fun eventTracker(): EventTracker2? = eventTracker

    @JvmStatic
    fun register(feature: FeatureConf) {
        features[feature.ID] = feature
    }

    @JvmStatic
    fun setEventTracker(tracker: EventTracker2?) {
        eventTracker = tracker
    }
}
