/*
 * Holds a merchant's payment configuration and converts it to and from a binary stream format. The
 * configuration has a currency, stored gratuity records, an offline flag, an optional revision and
 * optional tipping settings. PaymentConfig is immutable: each with/without method returns a copy
 * with one tipping field changed, or the same instance when there are no tipping settings or the
 * value already matches. write and the companion read must keep the same field order, with a
 * boolean presence flag before each optional part. On read, TippingSettings takes only its style
 * list, label, version and roundUp from the stream; the selected style, the percentages and four
 * enabled flags come from PreferenceStore and UserInfo for the given user.
 */
package tipping

import app.cardpayment.StoredRecord
import app.logging.Logger2
import com.torlatro.android.entities.UserInfo
import gratuity.AmountTiming
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Currency
import lifecycle.ServiceException

class PaymentConfig(val currency: Currency,
                    val gratuities: List<StoredRecord>,
                    val offline: Boolean,
                    val revision: Revision?,
                    val tippingSettings: TippingSettings?) {

    /**
     * Copies every other settings field unchanged and sets partialRefundsEnabled to false; returns
     * this when the tipping settings are null or the flag is already off.
     */
    fun withoutPartialRefunds(): PaymentConfig {
        if (tippingSettings != null && tippingSettings.partialRefundsEnabled) {
            return PaymentConfig(currency, gratuities, offline, revision,
                    TippingSettings(tippingSettings.style, tippingSettings.styles, tippingSettings.gratuityEnabled, tippingSettings.customTipEnabled,
                            tippingSettings.refundTippingEnabled, false, tippingSettings.label, tippingSettings.version, tippingSettings.roundUp))
        }
        return this
    }

    /**
     * Same copy pattern as withoutPartialRefunds, clearing customTipEnabled instead.
     */
    fun withoutCustomTip(): PaymentConfig {
        if (tippingSettings != null && tippingSettings.customTipEnabled) {
            return PaymentConfig(currency, gratuities, offline, revision,
                    TippingSettings(tippingSettings.style, tippingSettings.styles, tippingSettings.gratuityEnabled, false,
                            tippingSettings.refundTippingEnabled, tippingSettings.partialRefundsEnabled, tippingSettings.label, tippingSettings.version, tippingSettings.roundUp))
        }
        return this
    }

    /**
     * Inverse of withoutPartialRefunds: sets partialRefundsEnabled to true, or returns this when
     * the settings are null or the flag is already on.
     */
    fun withPartialRefunds(): PaymentConfig {
        if (tippingSettings != null && !tippingSettings.partialRefundsEnabled) {
            return PaymentConfig(currency, gratuities, offline, revision,
                    TippingSettings(tippingSettings.style, tippingSettings.styles, tippingSettings.gratuityEnabled, tippingSettings.customTipEnabled,
                            tippingSettings.refundTippingEnabled, true, tippingSettings.label, tippingSettings.version, tippingSettings.roundUp))
        }
        return this
    }

    /**
     * Inverse of withoutCustomTip: sets customTipEnabled to true, or returns this when the
     * settings are null or the flag is already on.
     */
    fun withCustomTip(): PaymentConfig {
        if (tippingSettings != null && !tippingSettings.customTipEnabled) {
            return PaymentConfig(currency, gratuities, offline, revision,
                    TippingSettings(tippingSettings.style, tippingSettings.styles, tippingSettings.gratuityEnabled, true,
                            tippingSettings.refundTippingEnabled, tippingSettings.partialRefundsEnabled, tippingSettings.label, tippingSettings.version, tippingSettings.roundUp))
        }
        return this
    }

    fun withStyle(style: AmountTiming): PaymentConfig {
        // Compares by kind() rather than by instance, so switching from one PercentageGratuity to
        // another with different percentages returns this unchanged; withPresets is what replaces
        // the percentages.
        if (tippingSettings != null && tippingSettings.style.kind() != style.kind()) {
            return PaymentConfig(currency, gratuities, offline, revision,
                    TippingSettings(style, tippingSettings.styles, tippingSettings.gratuityEnabled, tippingSettings.customTipEnabled,
                            tippingSettings.refundTippingEnabled, tippingSettings.partialRefundsEnabled, tippingSettings.label, tippingSettings.version, tippingSettings.roundUp))
        }
        return this
    }

    /**
     * This field order is the wire format that the companion read parses back in the same
     * sequence.
     */
    fun write(stream: DataOutputStream) {
        stream.writeUTF(currency.currencyCode)
        stream.writeInt(gratuities.size)
        gratuities.forEach {
            it.write(stream)
        }
        stream.writeBoolean(offline)
        // A presence flag comes before each optional part so that read knows whether to parse it
        // or use null.
        if (revision != null) {
            stream.writeBoolean(true)
            revision.write(stream)
        } else {
            stream.writeBoolean(false)
        }
        if (tippingSettings != null) {
            stream.writeBoolean(true)
            tippingSettings.write(stream)
        } else {
            stream.writeBoolean(false)
        }
    }

    fun withPresets(presets: List<Int>): PaymentConfig {
        tippingSettings?.let {
            it.style.let {
                // Acts only when the selected style is a percentage style; otherwise, or with null
                // settings, returns this. Every PercentageGratuity in the styles list is replaced
                // by one new instance holding the presets. For example, styles
                // [CustomTipSelection, PercentageGratuity([10,15,20])] with presets [5,10,15]
                // become [CustomTipSelection, PercentageGratuity([5,10,15])].
                if (it is AmountTiming.PercentageGratuity) {
                    val gratuity = AmountTiming.PercentageGratuity(presets)
                    val styles = tippingSettings.styles.map {
                        if (it is AmountTiming.PercentageGratuity) gratuity else it
                    }
                    return PaymentConfig(currency, gratuities, offline, revision, TippingSettings(AmountTiming.PercentageGratuity(presets), styles,
                            tippingSettings.gratuityEnabled, tippingSettings.customTipEnabled, tippingSettings.refundTippingEnabled, tippingSettings.partialRefundsEnabled,
                            tippingSettings.label, tippingSettings.version, tippingSettings.roundUp))
                }
            }
        }
        return this
    }

    /**
     * Serialized as the timestamp long, then the array length, then each int in order.
     */
    class Revision(val timestamp: Long, val values: IntArray) {
        companion object {

            fun read(stream: DataInputStream): Revision {
                val timeStamp = stream.readLong()
                // The count is read first, and the initializer lambda then reads that many ints in
                // index order.
                val values = IntArray(stream.readInt()) { stream.readInt() }
                return Revision(timeStamp, values)
            }
        }

        fun write(stream: DataOutputStream) {
            stream.writeLong(timestamp)
            stream.writeInt(values.size)
            values.forEach { stream.writeInt(it) }
        }
    }

    class TippingSettings(val style: AmountTiming, val styles: List<AmountTiming>, val gratuityEnabled: Boolean, val customTipEnabled: Boolean,
                          val refundTippingEnabled: Boolean, val partialRefundsEnabled: Boolean, val label: String, val version: Int, val roundUp: Boolean) {
        /**
         * Writes one int code per style (1 custom tip, 2 total amount, 3 percentage), then label,
         * version and roundUp. The selected style, the percentages and the enabled flags are not
         * written.
         */
        fun write(stream: DataOutputStream) {
            stream.writeInt(styles.size)

            styles.forEach {
                // There is no else branch, so this compiles only while these three cases cover
                // every AmountTiming.
                val gratuityType = when (it) {
                    is AmountTiming.CustomTipSelection -> 1
                    is AmountTiming.TotalAmountGratuity -> 2
                    is AmountTiming.PercentageGratuity -> 3
                }
                stream.writeInt(gratuityType)
            }
            stream.writeUTF(label)
            stream.writeInt(version)
            stream.writeBoolean(roundUp)
        }

        companion object {
            fun read(stream: DataInputStream, info: UserInfo, prefs: PreferenceStore): TippingSettings {
                // Each stored code becomes a style through readStyle; a percentage code gets the
                // user's current percentages from prefs, not stored values.
                val styles = IntArray(stream.readInt()) { stream.readInt() }.map { readStyle(it, info, prefs) }
                val label = stream.readUTF()
                val version = stream.readInt()
                val roundUp = stream.readBoolean()

                // The selected style comes from the code stored in prefs for this user, so an
                // unknown code there also throws IOException.
                val style = readStyle(prefs.getTippingStyle(info.userUUID), info, prefs)
                // gratuityEnabled depends on a GRATUITY feature and refundTippingEnabled on a beta
                // feature in UserInfo; customTipEnabled and partialRefundsEnabled come from prefs.
                val showGratuityOptions = info.features.any { it == "GRATUITY" }
                val showTippingOnMerchantConsole = prefs.isTippingEnabled(info.userUUID)
                val isTipProcessingEnabled = info.betaFeatures.any { it == "isRefundTippingEnabled" }
                val partialRefundEnabled = prefs.isRefundTippingEnabled(info.userUUID)

                return TippingSettings(style, styles, showGratuityOptions, showTippingOnMerchantConsole, isTipProcessingEnabled, partialRefundEnabled, label, version, roundUp)
            }

            private fun readStyle(index: Int, info: UserInfo, prefs: PreferenceStore): AmountTiming {
                return when (index) {
                    1 -> AmountTiming.CustomTipSelection
                    2 -> AmountTiming.TotalAmountGratuity
                    3 -> AmountTiming.PercentageGratuity(prefs.getTippingPercentages(info.userUUID))
                    else -> throw IOException("Unknown gratuity type $index")
                }
            }
        }
    }

    companion object {

        @Throws(IOException::class)
        fun read(stream: DataInputStream, info: UserInfo, prefs: PreferenceStore): PaymentConfig {
            // An unknown currency code is logged and then rethrown as IOException, so callers only
            // handle the declared exception type.
            val currency = stream.readUTF().let {
                try {
                    Currency.getInstance(it)
                } catch (e: IllegalArgumentException) {
                    Logger2.getPaymentConfiguration().error("Failed to parse currency $it", ServiceException("payment-config-deserialize", "Failed to parse currency $it", e))
                    throw IOException(e)
                }
            }
            val gratuities = mutableListOf<StoredRecord>().apply {
                // The count is read once when the range is built, then that many records are read
                // in order.
                for (i in 0 until stream.readInt()) {
                    add(StoredRecord.read(stream))
                }
            }.toList()

            val offline = stream.readBoolean()
            val revision = if (stream.readBoolean()) Revision.read(stream) else null
            val tippingSettings = if (stream.readBoolean()) TippingSettings.read(stream, info, prefs) else null

            return PaymentConfig(currency, gratuities, offline, revision, tippingSettings)
        }
    }
}
