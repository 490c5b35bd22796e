/*
 * Persists per-merchant tipping settings in a private SharedPreferences file. Each setting's key
 * ends with the key argument. Reads fall back to defaults: false for the two flags, 0 for the
 * style, and 15, 20, 25 for the percentages. isTippingEnabled also checks a legacy key in the
 * app's default preferences file and moves its value into the new file on first read. Writes use
 * apply, so they reach disk asynchronously but later reads see them at once.
 */
package tipping

import android.content.Context
import android.content.SharedPreferences

/**
 * Tipping preferences.
 */
class TippingPreferences(context: Context) : PreferenceStore {
    companion object {
        private val defaultPercentages = listOf(15, 20, 25)
        private const val separator = ','
        /**
         * For example, key "m1" gives "tipping-enabled-m1".
         */
        private fun tippingEnabledKey(merchantUuid: String) = "tipping-enabled-$merchantUuid"
        private fun tippingStyleKey(merchantUuid: String) = "tipping-style-$merchantUuid"
        private fun tippingPercentagesKey(merchantUuid: String) = "tipping-percentages-$merchantUuid"
        private fun refundTippingKey(merchantUuid: String) = "refund-tipping-enabled-$merchantUuid"
    }

    private val tippingPrefs = context.getSharedPreferences("zalsaVel-SDK-Tipping", Context.MODE_PRIVATE)
    /**
     * packageName plus "_preferences" is the file name used by the default shared preferences,
     * where the legacy value lives.
     */
    private val appPrefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    override fun setTippingEnabled(key: String, value: Boolean) {
        tippingPrefs.edit().putBoolean(tippingEnabledKey(key), value).apply()
    }

    override fun setRefundTippingEnabled(key: String, value: Boolean) {
        tippingPrefs.edit().putBoolean(refundTippingKey(key), value).apply()
    }

    override fun isTippingEnabled(key: String): Boolean  {
        val oldKey = "TIPPING_ENABLED_LOCALLY $key"
        return if (appPrefs.contains(oldKey)) {
            val isEnabled = appPrefs.getBoolean(oldKey, false)

            // Move the value from the legacy key to the new one so that later reads find it
            appPrefs.edit().remove(oldKey).apply()
            // Removing the old key makes contains false next time, so later reads come from
            // tippingPrefs.
            setTippingEnabled(key, isEnabled)

            isEnabled
        } else
            tippingPrefs.getBoolean(tippingEnabledKey(key), false)
    }

    override fun isRefundTippingEnabled(key: String): Boolean {
        return tippingPrefs.getBoolean(refundTippingKey(key), false)
    }

    override fun getTippingStyle(key: String): Int {
        return tippingPrefs.getInt(tippingStyleKey(key), 0)
    }

    override fun getTippingPercentages(key: String): List<Int> {
        return try {
            val percentageString = tippingPrefs.getString(tippingPercentagesKey(key), "")
            // A stored "10,18" reads as [10, 18]. A missing value gives "", which splits to one
            // empty entry. toInt then throws, and the catch returns the defaults. Any non-numeric
            // entry, such as "15,x", also gives the defaults.
            val intList = percentageString?.split(separator)?.map { s -> s.toInt() } ?: return defaultPercentages
            return if (intList.isEmpty()) return defaultPercentages else intList
        } catch (e: NumberFormatException) {
            return defaultPercentages
        }
    }

    override fun setTippingStyle(key: String, style: Int) {
        tippingPrefs.edit().putInt(tippingStyleKey(key), style).apply()
    }

    /**
     * An empty list is saved as an empty string, which reads back as the defaults.
     */
    override fun setTippingPercentages(key: String, percentages: List<Int>) {
        // Stored as one comma-joined string, e.g. [15, 20, 25] becomes "15,20,25", the format
        // getTippingPercentages splits.
        tippingPrefs.edit().putString(tippingPercentagesKey(key), percentages.joinToString(separator.toString(), transform = { percentage -> percentage.toString() })).apply()
    }
}
