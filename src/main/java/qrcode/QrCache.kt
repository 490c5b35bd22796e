package qrcode

import android.graphics.Bitmap
import app.qrcode.render.QrCodeRenderOptions
import app.qrcode.render.QrCodeRenderer

/**
 * Renders QR codes, keeping the last one: the same options give back the same bitmap.
 */
class QrCache(private val renderer: QrCodeRenderer = QrCodeRenderer()) {
    private var lastOptions: QrCodeRenderOptions? = null
    private var lastBitmap: Bitmap? = null

    @Synchronized
    fun get(options: QrCodeRenderOptions): Bitmap? {
        if (options != lastOptions || lastBitmap == null) {
            lastBitmap = renderer.render(options)
            lastOptions = options
        }
        return lastBitmap
    }
}
