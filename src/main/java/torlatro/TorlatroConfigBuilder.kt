package torlatro

import android.content.Context
import com.torlatro.sdk.features.FeatureConf

/**
 * Collects what TorlatroLauncher.start needs: the app context, the OAuth client, the options and
 * the features the app uses.
 */
class TorlatroConfigBuilder private constructor(
    val context: Context,
    val authConfig: TorlatroAuthConfig,
    val options: TorlatroOptions,
) {
    var verbose: Boolean = false

    val features: MutableList<FeatureConf> = mutableListOf()

    fun addFeature(feature: FeatureConf): TorlatroConfigBuilder {
        features.add(feature)
        return this
    }

    companion object {
        @JvmStatic
        fun create(context: Context, authConfig: TorlatroAuthConfig, options: TorlatroOptions) =
            TorlatroConfigBuilder(context.applicationContext ?: context, authConfig, options)
    }
}
