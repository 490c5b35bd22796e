/*
 * Turns a text value into a styled QR code bitmap. render validates the options, encodes the text
 * with ZXing into a module matrix, and derives quiet-zone and module sizes from the width. It then
 * draws in a fixed order: background, logo, finder frames, finder bodies, and last the body
 * modules, which avoid the logo. If a result at level L, M or Q does not decode back to the value,
 * it renders once more at level H.
 */
package app.qrcode.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import app.qrcode.QrCodeUtils
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder
import rendering.Renderer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel as ZxingErrorCorrectionLevel

class QrCodeRenderer : Renderer<QrCodeRenderOptions> {
    /**
     * When ZXing throws WriterException this returns null, and render returns null in turn; other
     * exceptions propagate.
     */
    private fun generateMatrix(
        content: String,
        errorCorrectionLevel: ZxingErrorCorrectionLevel
    ): ByteMatrix? {
        try {
            val qrCodeBitMatrix =
                Encoder.encode(
                    content, errorCorrectionLevel, mapOf(
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.ERROR_CORRECTION to errorCorrectionLevel,
                    EncodeHintType.MARGIN to 0
                ))
            return qrCodeBitMatrix.matrix
        } catch (e: WriterException) {
            Log.e("QrCodeGenerator", "$content could not be encode to QR code")
        }
        return null
    }

    override fun render(options: QrCodeRenderOptions): Bitmap? {
        // check throws IllegalStateException before any encoding work is done.
        validateOptions(options)

        val matrix = generateMatrix(
            options.value,
            with(QrCodeUtils) { options.errorCorrectionLevel.toErrorCorrection() }
        )

        if (matrix == null) {
            return null
        }

        fun getSizeInPixels(widthInPx: Int, desiredModules: Int): Float {
            return widthInPx.toFloat() / desiredModules.toFloat()
        }

        val quietZoneModuleSize = 2

        // The quiet zone is as wide as two modules spread over the full width
        val quietZonePx = getSizeInPixels(
            widthInPx = options.width,
            desiredModules = matrix.width
        ) * quietZoneModuleSize

        // Example: width 500 and a 25-module matrix give quietZonePx 500/25*2 = 40, qrCodeSizePx
        // 420 and moduleSizePx 16.8, so the quiet zone is sized from the unpadded module width.
        val qrCodeSizePx = options.width.toFloat() - (2f * quietZonePx)
        val moduleSizePx = qrCodeSizePx / matrix.width.toFloat()

        val canvasPaint = Paint().also {
            it.color = options.colorBackground
            it.style = Paint.Style.FILL
        }
        val bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(options.colorBackground)
            // Draw the QR Code Background
            canvas.drawRect(
                0f, 0f, options.width.toFloat(), options.height.toFloat(),
                canvasPaint
            )
            // The logo is drawn first so its rectangle is known before the body modules. Without a
            // logo config, or with a null result, an empty RectF is used and overlaps nothing.
            val logoRect = options.logoConfig?.generator?.generateLogo(
                options = options,
                moduleSize = moduleSizePx,
                matrixWidth = matrix.width,
                quietZone = quietZonePx,
                canvas = canvas
            ) ?: RectF()

            options.finderFrameConfig.generator.draw(
                matrix = matrix,
                moduleSize = moduleSizePx,
                quietZone = quietZonePx,
                canvasColor = options.colorBackground,
                qrCodeColor = options.finderFrameConfig.color,
                canvas = canvas
            )

            options.finderBodyConfig.generator.draw(
                matrix = matrix,
                moduleSize = moduleSizePx,
                quietZone = quietZonePx,
                canvasColor = options.colorBackground,
                qrCodeColor = options.finderBodyConfig.color,
                canvas = canvas
            )

            // Body modules come last, after the finders, and are skipped only where they meet the
            // logo rectangle.
            options.bodyPatternConfig.generator.drawModules(
                matrix = matrix,
                moduleSize = moduleSizePx,
                quietZone = quietZonePx,
                qrCodeColor = options.bodyPatternConfig.color,
                scale = options.bodyPatternConfig.scaleFactor,
                canvasColor = options.colorBackground,
                logoRect = logoRect,
                canvas = canvas
            )
        }
        // Decoding is checked after drawing because shapes, scale and a logo can make the code
        // unreadable. H adds the most redundancy and never retries, so at most one extra render
        // happens.
        when(options.errorCorrectionLevel){
            ErrorCorrectionLevel.L, ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q -> {
                if(!with(QrCodeUtils) { bitmap.decodesTo(options.value) }){
                    return render(options.copy(errorCorrectionLevel = ErrorCorrectionLevel.H))
                }
            }
            ErrorCorrectionLevel.H -> { /* no opt */ }
        }

        return bitmap
    }

    private fun validateOptions(options: QrCodeRenderOptions) {
        check(options.colorBackground != options.colorCode) {
            "colorBackground and colorCode cannot be same"
        }
        // The default 0.8 passes, while 0.5 or 1.2 throws.
        check(options.bodyPatternConfig.scaleFactor in scaleRange) {
            "Pattern scale should in range of $scaleRange"
        }
    }

    companion object {
        private val scaleRange = 0.7f..1f
    }
}
