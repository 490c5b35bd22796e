/*
 * Reads rectangular touch areas from an XML resource whose id is stored as an int in the metadata
 * bundle, and scales each area to the screen size. The parser from parserFactory is walked token
 * by token as a lazy sequence. A viewport tag updates the width and height scale factors, and each
 * area tag becomes a Rect grown by those factors. Because the sequence is lazy, a viewport only
 * affects areas that come after it in the XML. A missing id, or any resource, XML or IO error,
 * yields an empty list.
 */
package app.cardpayment.statemachine

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import app.logging.Logger2
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class TouchAreasReader(private val metrics: DisplayMetrics, private val bundle: Bundle, private val parserFactory: (resId: Int) -> XmlResourceParser) : RectReader {

    override fun read(): List<Rect> {
        val resId = bundle.getInt(METADATA_ANDROID_TOUCH_AREAS, -1)
        // -1 marks a bundle without the touch-areas entry, and no parser is created in that case.
        if (resId == -1) return emptyList()

        return try {
            parserFactory(resId).let { parser ->
                try {
                // Both factors start at 1, so areas before a valid viewport, or with no viewport
                // at all, keep their size.
                var widthScale = 1.0F
                var heightScale = 1.0F

                // Each call advances the shared parser, and END_DOCUMENT ends the sequence. Later
                // stages read attributes from this same parser, so they see the tag just reached.
                generateSequence {
                    val eventType = parser.nextToken()
                    when (eventType) {
                        XmlPullParser.END_DOCUMENT -> null
                        else -> eventType to parser
                    }
                }.mapNotNull { (eventType, current) ->
                    if (eventType == XmlPullParser.START_TAG) current.name to current else null
                }.filter { (name, _) ->
                    when (name) {
                        VIEWPORT -> {
                            val viewportWidth = parser.getAttributeIntValue(null, "width", -1)
                            val viewportHeight = parser.getAttributeIntValue(null, "height", -1)

                            if (viewportWidth != -1 && viewportHeight != -1) {
                                // For example, a 1080 px wide screen with a viewport width of 540
                                // gives a widthScale of 2.0.
                                widthScale = metrics.widthPixels.toFloat() / viewportWidth
                                heightScale = metrics.heightPixels.toFloat() / viewportHeight
                            }
                        }

                        else -> return@filter name == AREA
                    }

                    // Viewport tags are consumed here and never emitted; only area tags pass the
                    // filter.
                    false
                }.mapNotNull {
                    val left = parser.getAttributeIntValue(null, "left", -1)
                    val right = parser.getAttributeIntValue(null, "right", -1)
                    val top = parser.getAttributeIntValue(null, "top", -1)
                    val bottom = parser.getAttributeIntValue(null, "bottom", -1)

                    // A missing attribute reads as -1. An area that lacks any edge, or has right
                    // before left or bottom above top, is dropped.
                    if (left < 0 || right < left || top < 0 || bottom < top) return@mapNotNull null

                    val width = right - left
                    val height = bottom - top

                    // Example: a width of 100 with a widthScale of 2.0 gives a deltaW of 100.
                    // Insetting by -50 on each side turns left 10, right 110 into -40, 160. An odd
                    // delta loses one pixel to integer division.
                    val deltaW = (width * widthScale).toInt() - width
                    val deltaH = (height * heightScale).toInt() - height;

                    // Grow the area evenly on both sides by the viewport scale
                    Rect(left, top, right, bottom).apply {
                        inset(-deltaW / 2, -deltaH / 2)
                    }
                }.toList()
                } finally {
                    // Closes the parser whether the walk completes or throws, before the outer
                    // catch logs the error.
                    parser.close()
                }
            }
        } catch (e: Resources.NotFoundException) {
            Logger2.withTag(TAG).error("Error parsing touch areas metadata" , e)
            emptyList()
        } catch (e: XmlPullParserException) {
            Logger2.withTag(TAG).error("Error parsing touch areas metadata" , e)
            emptyList()
        } catch (e: IOException) {
            Logger2.withTag(TAG).error("Error parsing touch areas metadata", e)
            emptyList()
        }
    }

    companion object {

        private const val TAG = "AreasReader"

        /**
         * Bundle key whose int value is the resource id of the touch-areas XML.
         */
        private const val METADATA_ANDROID_TOUCH_AREAS = "com.torlatro.sdk.feature.cardreader.sdk.touch_areas"

        private const val VIEWPORT = "viewport"

        private const val AREA = "area"
    }

}
