package app.reader.display

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import cardreader.R
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * The image, list icon, screen title and short label the reader screens show for a reader model.
 * One picture stands for every colour of a model.
 */
object ReaderDisplayMapper {

    class ReaderDisplay(
        @DrawableRes val imageRes: Int,
        @DrawableRes val iconRes: Int,
        @StringRes val titleRes: Int,
        @StringRes val labelRes: Int
    )

    @JvmStatic
    fun map(model: ReaderModel, color: ReaderColor): ReaderDisplay = when (model) {
        ReaderModel.DatecsV1 -> ReaderDisplay(
            R.drawable.reader_image_datecs_v1, R.drawable.reader_icon_datecs_v1,
            R.string.readerui_title_datecs_v1, R.string.readerui_label_datecs_v1
        )
        ReaderModel.DatecsV2 -> ReaderDisplay(
            R.drawable.reader_image_datecs_v2, R.drawable.reader_icon_datecs_v2,
            R.string.readerui_title_datecs_v2, R.string.readerui_label_datecs_v2
        )
        ReaderModel.DatecsTouchV1 -> ReaderDisplay(
            R.drawable.reader_image_datecs_touch_v1, R.drawable.reader_icon_datecs_touch_v1,
            R.string.readerui_title_datecs_touch_v1, R.string.readerui_label_datecs_touch_v1
        )
    }
}
