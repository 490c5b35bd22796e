/*
 * Collects everything one render needs. Being a data class, it supports the copy the renderer uses
 * to retry at level H. height defaults to width, but module layout uses width alone.
 */
package app.qrcode.render

import android.graphics.Color
import androidx.annotation.ColorInt
import app.ui.pattern.RectIconPainter
import rendering.RenderOptions

data class QrCodeRenderOptions(
    val value: String,
    val width: Int,
    val height: Int = width,
    val errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.M,
    @ColorInt
    val colorCode: Int = Color.BLACK,
    @ColorInt
    val colorBackground: Int = Color.WHITE,
    val bodyPatternConfig: BodyPatternConfig = BodyPatternConfig(),
    val finderFrameConfig: FinderPatternConfig = FinderPatternConfig(),
    val finderBodyConfig: FinderPatternConfig = FinderPatternConfig(RectIconPainter()),
    val logoConfig: LogoConfig? = null
) : RenderOptions
