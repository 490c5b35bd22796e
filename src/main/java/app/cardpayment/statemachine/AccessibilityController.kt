/*
 * Wraps an AccessibilityService behind the RefundsManager interface and translates between the
 * reader's enum types and the integer codes the service API uses. The API object is resolved
 * lazily on first use. If the service throws NoSuchMethodError, a fallback inner class takes its
 * place: it forwards only applyConfig and setEnabled to the service and returns empty or default
 * results for everything else. Mode and contrast values go out through applyConfig and come back
 * through the two mapper objects, which share the same numbering. waitFor blocks until the service
 * reports ready and then wraps the service in a Socket2.
 */
package app.cardpayment.statemachine

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import app.sdk.info.Clock
import card.reader.ContrastOption
import card.reader.AccessibilityMode
import card.reader.ContrastTheme
import java.util.concurrent.TimeUnit
import v1.AccessibilityApi
import v1.AccessibilityConfig
import v1.AccessibilityService

internal class AccessibilityController(
    private val service: AccessibilityService,
    private val context: Context,
    private val rectReader: RectReader,
    private val clock: Clock,
) : RefundsManager {
    // Falls back to NoOpAccessibilityApi when the service has no accessibility API
    private val api: AccessibilityApi by lazy {
        // NoSuchMethodError is what the runtime throws when the linked service class lacks
        // getAccessibilityApi, so its absence is handled as a normal case rather than a crash.
        try {
            service.getAccessibilityApi()
        } catch (e: NoSuchMethodError) {
            NoOpAccessibilityApi()
        }
    }

    /**
     * Converts the timeout to milliseconds and returns whatever the service's awaitReady reports;
     * for example, 2 SECONDS becomes 2000 ms.
     */
    private fun checkTimeout(timeout: Long, unit: TimeUnit): Boolean {
        val localClock = clock
        localClock.now()
        val rest = unit.toMillis(timeout)
        return service.awaitReady(rest)
    }

    /**
     * Setting the mode is best effort: a service without setMode is silently ignored.
     */
    fun applyMode(mode: Int) {
        try {
            api.setMode(mode)
        } catch (e: NoSuchMethodError) {
            // nop
        }
    }

    /**
     * Codes other than 1 and 2 become null entries rather than being dropped, so the list has
     * exactly as many entries as getModes returned.
     */
    override fun availableAccessibilityModes(): List<AccessibilityMode?> {
        return api.getModes().asSequence().map(IntToModeMapper::toMode).toList()
    }

    /**
     * A builder with no options set yields the service's default configuration.
     */
    override fun reset() {
        api.applyConfig(AccessibilityConfig.Builder().build())
    }

    /**
     * Turns on touch, gesture and speech handling and adds one area for every rectangle the
     * RectReader supplies, in the order supplied. It then passes the app-wide default night mode
     * value to applyMode.
     */
    override fun applyTouchAreas() {
        val builder = AccessibilityConfig.Builder()
            .setTouchMode(true)
            .setGestureMode(true)
            .setSpeechMode(true)
        rectReader.read().forEach {
            builder.addArea(it.left, it.top, it.right,it.bottom)
        }
        api.applyConfig(builder.build())
        applyMode(AppCompatDelegate.getDefaultNightMode())
    }

    override fun setDescription(id: Long, sequence: CharSequence) {
        api.setDescription(id, sequence.toString())
    }

    override fun getDescription(id: Long): String {
        return api.getDescription(id)
    }

    override fun setEnabled(enabled: Boolean) {
        api.setEnabled(enabled)
    }

    /**
     * HighContrast queries config code 1 and Speech queries code 2. Any other mode returns an
     * empty list from the function directly, skipping the mapping. Unknown config codes map to
     * null.
     */
    override fun availableConfigurationsForAccessibilityMode(mode: AccessibilityMode): List<ContrastOption?> {
        return when (mode) {
            AccessibilityMode.HighContrast -> api.getConfigs(1)
            AccessibilityMode.Speech -> api.getConfigs(2)
            else -> return emptyList()
        }
            .asSequence().map(IntToContrastMapper::toContrast).toList()
    }

    /**
     * Returns null when the service is not ready within the timeout.
     */
    override fun waitFor(timeout: Long, unit: TimeUnit): Socket2? {
        return if (checkTimeout(timeout, unit)) Socket2(service) else null
    }

    override fun applyConfig(
        mode: AccessibilityMode?,
        contrast: ContrastOption?,
    ) {
        // The when is exhaustive over the enum plus null; a null mode is sent as -1.
        val modeInt = when (mode) {
            null -> -1
            AccessibilityMode.HighContrast -> 1
            AccessibilityMode.Speech -> 2
        }
        // The else branch covers null and any ContrastOption that is not one of these four themes;
        // both are sent as -1.
        val configInt = when (contrast) {
            ContrastTheme.HighContrastWhiteOnBlue -> 4
            ContrastTheme.HighContrastWhiteOnBlack -> 1
            ContrastTheme.HighContrastBlackOnYellow -> 2
            ContrastTheme.HighContrastBlackOnWhite -> 3
            else -> -1
        }
        api.setContrast(modeInt, configInt)
    }

    /**
     * It is an inner class so that it can reach the outer controller's service.
     */
    inner class NoOpAccessibilityApi : AccessibilityApi {
        override fun applyConfig(config: AccessibilityConfig) {
            service.applyConfig(config)
        }

        override fun getConfigs(mode: Int): IntArray {
            return intArrayOf()
        }

        /**
         * The id is echoed back as a decimal string, so 42 becomes "42".
         */
        override fun getDescription(id: Long): String {
            return id.toString()
        }

        override fun getModes(): IntArray {
            return intArrayOf()
        }

        override fun setContrast(mode: Int, contrastMode: Int) {
        }

        override fun setDescription(id: Long, description: String) {
        }

        override fun setEnabled(enabled: Boolean) {
            service.setEnabled(enabled)
        }

        override fun setMode(mode: Int) {
        }
    }

    /**
     * Inverse of the contrast table in applyConfig: 1 to 4 map back to the same themes.
     */
    object IntToContrastMapper {
        /**
         * Converts an integer code to its corresponding [ContrastTheme].
         *
         * @param i The integer code representing the contrast theme.
         * @return The corresponding [ContrastTheme], or null if no match is found.
         */
        fun toContrast(i: Int): ContrastTheme? = when (i) {
            1 -> ContrastTheme.HighContrastWhiteOnBlack
            2 -> ContrastTheme.HighContrastBlackOnYellow
            3 -> ContrastTheme.HighContrastBlackOnWhite
            4 -> ContrastTheme.HighContrastWhiteOnBlue
            else -> null
        }
    }

    /**
     * Inverse of the mode table in applyConfig: 1 is HighContrast and 2 is Speech.
     */
    object IntToModeMapper {
        /**
         * Converts an integer code to its corresponding [AccessibilityMode].
         *
         * @param i The integer code representing the accessibility mode.
         * @return The corresponding [AccessibilityMode], or null if no match is found.
         */
        fun toMode(i: Int): AccessibilityMode? =
            when (i) {
                1 -> AccessibilityMode.HighContrast
                2 -> AccessibilityMode.Speech
                else -> null
            }
    }

}
