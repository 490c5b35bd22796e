/*
 * Turns tipping state transitions into analytics events sent through EventTracker2. trackChanges
 * acts only when both old and new states are HasConfigurationState, and each check also needs
 * tipping settings on both sides. It then tests three independent changes in turn: custom tip
 * switched on or off, a new style kind or tipping switched on, and edited percentage presets. One
 * transition can therefore emit zero to three events. Every event uses the same Settings, Tipping
 * and TippingSettings category and differs only by action name and attributes.
 */
package tipping

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import gratuity.AmountTiming
import json.JsonArray2
import json.JsonObject2

class TippingAnalytics(private val tracker: EventTracker2) : ItemMerger {

    private fun logEvent(action: String, attributes: JsonObject2) {
        tracker.track(EventRecord("Settings", "Tipping", "TippingSettings", action, attributes))
    }

    /**
     * Maps each style kind to the name reported in the type attribute.
     */
    private fun styleName(style: AmountTiming): String {
        return when (style) {
            AmountTiming.CustomTipSelection -> "EXTRA_AMOUNT"
            is AmountTiming.PercentageGratuity -> "PERCENTAGE"
            AmountTiming.TotalAmountGratuity -> "TOTAL_AMOUNT"
        }
    }

    private fun logTypeChange(old: TippingService.State.HasConfigurationState, new: TippingService.State.HasConfigurationState) {
        val oldStyle = old.configuration.tippingSettings ?: return
        val newStyle = new.configuration.tippingSettings ?: return

        // Logs when the style kind changed, or when customTipEnabled went from false to true even
        // with the same kind. For example, percentage to percentage with custom tip going from
        // false to true still logs SelectedType with type PERCENTAGE.
        if (oldStyle.style.kind() == newStyle.style.kind() && (oldStyle.customTipEnabled || !newStyle.customTipEnabled)) {
            // Style unchanged and tipping was not just switched on.
            return
        }

        val attributes = JsonObject2().also {
            it.put("sdkVersionV2", "2.16.2")
            it.put("type", styleName(newStyle.style))
        }

        logEvent("SelectedType", attributes)
    }

    private fun logPresetEdit(old: TippingService.State.HasConfigurationState, new: TippingService.State.HasConfigurationState) {
        // The old and new selected styles must both be percentage styles; a switch to or from
        // another kind logs nothing here.
        val oldPresetStyle = old.configuration.tippingSettings?.style as? AmountTiming.PercentageGratuity ?: return
        val newPresetStyle = new.configuration.tippingSettings?.style as? AmountTiming.PercentageGratuity  ?: return

        if (oldPresetStyle.percentages == newPresetStyle.percentages) {
            // The presets did not change, so do not log them.
            return
        }

        val oldValues = oldPresetStyle.percentages
        val newValues = newPresetStyle.percentages
        val percentages = JsonArray2(newValues)

        // zip pairs values by position and stops at the shorter list: old [10,15,20] and new
        // [10,18,20] give [false,true,false], while extra entries in a longer new list get no
        // flag.
        val changedValues = JsonArray2(oldValues.zip(newValues).map { (oldValue, newValue) -> oldValue != newValue })

        val attributes = JsonObject2().also {
            it.put("sdkVersionV2", "2.16.2")
            it.put("percentages", percentages)
            it.put("changedValues", changedValues)
        }

        logEvent("EditedPresetValues", attributes)
    }

    private fun logActivation(old: TippingService.State.HasConfigurationState, new: TippingService.State.HasConfigurationState) {
        val oldConfiguration = old.configuration.tippingSettings ?: return
        val newConfiguration = new.configuration.tippingSettings ?: return

        if (oldConfiguration.customTipEnabled == newConfiguration.customTipEnabled) {
            // Enabled status did not change.
            return
        }

        val attributes = JsonObject2().also {
            it.put("sdkVersionV2", "2.16.2")
            // isTippingOn reports customTipEnabled, the same flag this method compares.
            it.putBoolean("isTippingOn", newConfiguration.customTipEnabled)
        }

        logEvent("Activated", attributes)
    }

    override fun trackChanges(old: TippingService.State, new: TippingService.State) {
        if (old is TippingService.State.HasConfigurationState && new is TippingService.State.HasConfigurationState) {
            logActivation(old, new)
            logTypeChange(old, new)
            logPresetEdit(old, new)
        }
    }
}
