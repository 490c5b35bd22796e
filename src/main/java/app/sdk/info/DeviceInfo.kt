/*
 * Collects the app's identity (package name, version name, app key) and the device details it is
 * handed, and builds a user agent string once, in the constructor. The constructor fills the user
 * agent template with the app label, version and package, each cut to a maximum length and cleaned
 * by the text helpers. It then adds the API level, model and locale taken from the supplied
 * ConnectionInfo. Device queries are forwarded to that ConnectionInfo, and the current locale is
 * read again on each call.
 */
package app.sdk.info

import android.content.Context
import android.os.Build
import android.os.LocaleList
import app.config.LinkMode
import java.text.Normalizer
import java.util.Locale

internal class DeviceInfo(
    private val context: Context,
    private val appKey: String,
    private val deviceInfo: ConnectionInfo
) : AppInfo, ConnectionInfo by deviceInfo {

    private val sdkVersion: String = "2.16.2"
    private val versionCode: Int = 21602
    override val appId: String
    val userAgent: String
    private val options: LinkMode = LinkMode(false)

    /**
     * Replaces every match of invalidCharsRegex with "?", so the output has the same length as the
     * input wherever each match is one character.
     */
    fun sanitize(chars: CharSequence) = invalidCharsRegex.replace(chars, "?")
    private val appVersion: String
    override fun appKey(): String = appKey

    /**
     * Reads ANDROID_ID on every access and returns the package name when that lookup gives null.
     */
    override val uniqueDeviceId: String
        get() = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: appId

    override fun userAgent() = userAgent

    override fun appVersion() = appVersion

    override fun locale() = currentLocale()

    /**
     * From Android N on, uses the first entry of the configuration's locale list, or null if the
     * list is empty; older versions use the single configuration locale.
     */
    fun currentLocale(): String {
        val locale: Locale? = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                context.resources.configuration.locales
                    .let { localeList: LocaleList -> if (localeList.isEmpty) null else localeList[0] }
            }

            else -> context.resources.configuration.locale
        }
        // Both language and country must be non-blank: language "fr" with country "ca" gives
        // "fr_CA", while language "de" with no country falls back to "en_US".
        val localeId = when {
            locale == null || locale.language.isBlank() || locale.country.isBlank() -> {
                "en_US"
            }
            else -> {
                "${locale.language.lowercase()}_${locale.country.uppercase()}"
            }
        }
        return localeId
    }

    override fun sdkVersion() = sdkVersion

    override fun versionCode() = versionCode

    /**
     * Keeps at most maxLength characters; truncate("1.2.3-beta.456", 12) gives "1.2.3-beta.4".
     */
    fun truncate(input: CharSequence, maxLength: Int) = input.take(maxLength).toString()

    fun stripAccents(chars: CharSequence): String {
        val input = Normalizer.normalize(chars, Normalizer.Form.NFD)
        return diacriticsRegex.replace(input, "")
    }

    /**
     * Truncates first, then decomposes with NFD and strips diacritics, and only then sanitizes, so
     * the length limit applies to the raw input.
     */
    fun truncateAndSanitize(chars: CharSequence, maxLength: Int) =
        sanitize(stripAccents(chars.take(maxLength).toString()))

    /**
     * Runs after the property initializers declared above it, so sdkVersion is already set here;
     * appId and appVersion must be assigned before the template fill calls appVersion().
     */
    init {
        if (sdkVersion.isEmpty())
            throw AssertionError("Build is broken. Check that versionCode and versionName are properly set")
        appId = context.applicationContext.packageName
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.applicationContext.packageName, 0)

        // A package with no versionName stops construction with an AssertionError.
        appVersion = packageInfo?.versionName ?: throw AssertionError()

        val template = "{appName} {appVersion} AppId: {appPackage} SDK/$sdkVersion (Android {deviceApiLevel}, {deviceModel}, {deviceLocale})"
        // The length limits are 48 for the app label, 12 for the version and 64 for the package. A
        // null model becomes "Unknown".
        userAgent = template
            .replace(
                "{appName}",
                truncateAndSanitize(packageManager.getApplicationLabel(packageInfo.applicationInfo), 48)
            )
            .replace("{appVersion}", sanitize(truncate(appVersion(), 12)))
            .replace("{appPackage}", sanitize(truncate(appId, 64)))
            .replace("{deviceApiLevel}", deviceInfo.apiLevel())
            .replace("{deviceModel}", deviceInfo.model() ?: "Unknown")
            .replace("{deviceLocale}", deviceInfo.deviceLocale())
    }

    override fun apiLevel(): String = deviceInfo.apiLevel()

    override fun manufacturer(): String = deviceInfo.manufacturer()

    override fun model(): String? = deviceInfo.model()

    override fun product(): String = deviceInfo.product()

    override fun device(): String = deviceInfo.device()

    override fun isSupported(feature: Feature): Boolean = deviceInfo.isSupported(feature)

    override fun deviceLocale() = deviceInfo.deviceLocale()
}
