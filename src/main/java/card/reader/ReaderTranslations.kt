/*
 * Resolves translation keys to Android string resources and fills in positional arguments. Keys
 * map to resource ids through translationMap, which the loader in Translations may replace after
 * construction. Account-scoped strings come from a context localized to the user's terminal
 * locale, which is rebuilt whenever the user config changes. Device-scoped strings use the
 * application context.
 */
package card.reader

import android.content.Context
import android.content.res.Configuration
import app.logging.Logger2
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import com.torlatro.android.entities.UserConfig
import java.util.Locale

internal class ReaderTranslations(
    context: Context,
    userConfig: Observable<UserConfig>,
    map: Map<String, Int>?,
    dispatcher: Dispatcher
) : Translations {
    private val appContext = context.applicationContext
    private var localizedContext: Context = appContext
    private val userConfigListener = Observer<UserConfig> {
        localizedContext = it?.let { userConfig ->
            Configuration(appContext.resources.configuration).apply {
                // Locale.forLanguageTag expects hyphens, so "de_CH" becomes "de-CH"; a null config
                // falls back to the application context.
                setLocale(Locale.forLanguageTag(userConfig.userInfo.terminalLocale.replace('_', '-')))
            }.let { appContext.createConfigurationContext(it) }
        } ?: appContext
    }

    /**
     * Starts empty when no map is loaded yet, so translate returns keys unchanged until the loader
     * sets the map.
     */
    internal var translationMap: Map<String, Int> = map ?: emptyMap()

    init {
        userConfig.addObserverWithContext(userConfigListener, dispatcher)
    }

    override fun translate(
        scope: Translations.TranslationScope,
        key: String,
        vararg args: Any
    ): String =
        translationMap[key]?.let {
            translateById(
                scope,
                it,
                *args
            )
        } ?: key.also {
            Logger2.forTag("Translations").warning("Unknown translation key $key")
        }

    override fun translateById(scope: Translations.TranslationScope, id: Int, vararg args: Any) =
        when (scope) {
            Translations.TranslationScope.Account -> localizedContext
            Translations.TranslationScope.Device -> appContext
        }.getString(id).let {
            when (scope) {
                Translations.TranslationScope.Account -> it.normalizeEllipsis()
                else -> it
            }
        }.let { key ->
            when {
                args.isEmpty() -> key
                else -> {
                    // Each "%@" placeholder is replaced by the next argument in order
                    val parts = key.split("%@", limit = args.size + 1)
                    val result = StringBuilder()
                    val iterator = args.iterator()
                    for (part in parts.dropLast(1)) {
                        result.append(part)
                        if (iterator.hasNext()) {
                            result.append(iterator.next().toString())
                        }
                    }
                    result.append(parts.last())
                    result.toString()
                }
            }
        }

    private fun String.normalizeEllipsis(): String =
        this.replace("\u2026", "...")
}
