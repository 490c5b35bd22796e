/*
 * Supplies touch-area rectangles. The factory builds a TouchAreasReader from the display metrics,
 * the app's manifest metadata (an empty Bundle when there is none) and an XML resource loader.
 */
package app.cardpayment.statemachine

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle

internal interface RectReader {

    fun read(): List<Rect>

    companion object {
        fun createRectReader(context: Context): RectReader {
            return TouchAreasReader(
                context.resources.displayMetrics, context.packageManager
                    .getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    ).metaData ?: Bundle()
            ) { context.resources.getXml(it) }
        }
    }
}
