/*
 * Defines the translation lookup and a factory that loads the key-to-resource-id map once per
 * process. The first instance created while no map is cached joins a pending list and starts a
 * background parse of an XML resource. Later instances created before the parse finishes just join
 * the list. When parsing ends, the map is cached and pushed into every pending instance, and
 * instances created after that receive it at construction.
 */
package card.reader

import android.content.Context
import android.content.res.XmlResourceParser
import app.logging.Logger2
import app.observable.Observable
import app.thread.Dispatcher
import com.torlatro.android.entities.UserConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lifecycle.CoroutineScopes
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.util.Collections

interface Translations {
    fun translate(scope: TranslationScope, key: String, vararg args: Any): String

    fun translateById(scope: TranslationScope, id: Int, vararg args: Any): String

    companion object {

        @Volatile
        private var cachedTranslations: Map<String, Int>? = null
        private val pendingTranslations =
            Collections.synchronizedList(mutableListOf<Translations>())

        fun create(
            context: Context,
            userConfig: Observable<UserConfig>
        ): Translations =
            createAndLoad(context, userConfig, Dispatcher.DEFAULT)

        internal fun newInstance(
            context: Context,
            userConfig: Observable<UserConfig>,
            map: Map<String, Int>?,
            dispatcher: Dispatcher
        ): Translations =
            ReaderTranslations(context, userConfig, map, dispatcher)

        internal fun createAndLoad(
            context: Context, userConfig: Observable<UserConfig>, dispatcher: Dispatcher,
            coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO,
        ): Translations =
            newInstance(context, userConfig, cachedTranslations, dispatcher).also { synchronized(pendingTranslations) {
                // Re-read under the lock, because the unlocked read passed to newInstance may have
                // seen null just before the loader published the map.
                val cached = cachedTranslations
                // The map may have been loaded after this instance was created.
                if (cached != null) (it as? ReaderTranslations)?.translationMap = cached
                if (cached == null) {
                    pendingTranslations.add(it)
                    // Only the first pending instance starts loading the translation map
                    if (pendingTranslations.size == 1) {
                        CoroutineScopes.create("translationInit", dispatcher = coroutineDispatcher).launch {
                            val translations = context.resources.getXml(ThemeIds.themeId).use { parser ->
                                parseTranslations(parser)
                            }
                            // Caching and delivery share the lock with createAndLoad, so each
                            // instance either sees the cached map or is already in the list when
                            // the map is delivered.
                            synchronized(pendingTranslations) {
                                cachedTranslations = translations
                                pendingTranslations.filterIsInstance<ReaderTranslations>()
                                    .forEach { it.translationMap = translations }
                                pendingTranslations.clear()
                            }
                        }
                    }
                }
            } }

        private fun parseTranslations(parser: XmlResourceParser): Map<String, Int> {
            try {
                // The sequence yields the same parser object each time, and its laziness ensures
                // the attributes of each event are read before next() advances the parser.
                return generateSequence {
                    when (parser.next()) {
                        XmlPullParser.END_DOCUMENT -> null
                        else -> parser
                    }
                }
                    .filter { it.eventType == XmlPullParser.START_TAG }
                    .filter { it.name == "item" }
                    .mapNotNull {
                        val key = it.getAttributeValue(null, "key")
                        val value = it.getAttributeValue(null, "value")
                        // Only values of the form "@<int>" are kept, so value="@2131" gives key to
                        // 2131. Missing attributes or a non-numeric id drop the item, and for
                        // duplicate keys the last one wins.
                        if (key != null && value != null && value.startsWith("@")) {
                            try {
                                key to value.drop(1).toInt()
                            } catch (e: NumberFormatException) {
                                null
                            }
                        } else {
                            null
                        }
                    }
                    .toMap()
            } catch (e: IOException) {
                Logger2.forTag("Translations").error("Error reading dynamic translations", e)
                return emptyMap()
            }
        }
    }

    enum class TranslationScope {
        Account,
        Device,
    }
}
