/*
 * Renders a QR code bitmap for the given text, with the placeholder drawable used as its logo.
 * load first returns cachedBitmap if it is set; otherwise it turns the placeholder drawable into a
 * bitmap at the Dimens.imageSize pixel size, reads the code and background colours from resources,
 * and hands a QrCodeRenderOptions to a QrCache, returning whatever that yields. release recycles
 * cachedBitmap and clears it, so the next load goes through the render path again.
 */
package app.ui.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import android.graphics.Color;
import app.qrcode.render.BodyPatternConfig;
import app.qrcode.render.ErrorCorrectionLevel;
import app.qrcode.render.FinderPatternConfig;
import app.qrcode.render.LogoConfig;
import app.ui.pattern.RectIconPainter;
import logo.DefaultLogoGenerator;
import app.qrcode.render.QrCodeRenderOptions;
import java.util.Optional;
import qrcode.QrCache;
import res.ColorIds;
import res.Dimens;

public abstract class BitmapLoader {

    private final int placeholderRes;
    private final Context context;
    private final QrCache cache;
    /**
     * When non-null, load returns it without rendering; release recycles it and resets it to null.
     */
    private Bitmap cachedBitmap;

    public BitmapLoader(Context context, @DrawableRes int placeholderRes) {

        this.context = context;
        this.placeholderRes = placeholderRes;
        this.cache = new QrCache();
    }

    public final Bitmap load(String url, int size) {

        if (cachedBitmap != null) {

            return cachedBitmap;
        }

        // getDimensionPixelSize converts the dimension resource to whole pixels; the logo is drawn
        // at this size whatever code size is requested.
        int imageSize = context.getResources().getDimensionPixelSize(Dimens.imageSize);
        final Bitmap logo = Optional.ofNullable(ResourcesCompat.getDrawable(context.getResources(),
                placeholderRes, null))
                .map(drawable -> BitmapUtils.drawableToBitmap(drawable, imageSize))
                .orElse(null);
        // A missing placeholder drawable gives null here, and load then returns null instead of a
        // code without a logo.
        if (logo == null) {

            return null;
        }

        int codeColor = ContextCompat.getColor(context, ColorIds.colorCode);
        int backColor = ContextCompat.getColor(context, ColorIds.colorBackground);
        LogoConfig logoConfig = new LogoConfig(new DefaultLogoGenerator(), logo, 1f);
        // size fills both width and height, so the code is square: size 512 gives 512 by 512.
        // Level M is the error-correction level handed to the renderer.
        QrCodeRenderOptions options = new QrCodeRenderOptions(
                url,
                size,
                size,
                ErrorCorrectionLevel.M,
                codeColor,
                backColor,
                new BodyPatternConfig(),
                new FinderPatternConfig(),
                new FinderPatternConfig(new RectIconPainter(), Color.BLACK),
                logoConfig
        );

        return cache.get(options);
    }

    public final void release() {

        if (cachedBitmap != null) {

            // Recycling frees the bitmap's pixel memory, so the bitmap must not be drawn
            // afterwards.
            cachedBitmap.recycle();
        }
        cachedBitmap = null;
    }
}
