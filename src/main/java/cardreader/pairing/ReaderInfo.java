/*
 * Immutable display data for one reader variant: name, color, description, image URL, product ID
 * and an enabled flag. Values are kept exactly as passed in and returned by getters, with no
 * validation or defaults.
 */
package cardreader.pairing;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor;

public final class ReaderInfo {
    private final String name;
    private final ReaderColor color;
    private final String description;
    private final String imageUrl;
    /**
     * Held as a signed short, so a 16-bit ID such as 0x8000 reads back as -32768.
     */
    private final short productId;
    private final boolean enabled;

    public ReaderInfo(String readerName, ReaderColor readerColor, String readerDescription, String url, short readerProductId, boolean readerEnabled) {
        name = readerName;
        color = readerColor;
        description = readerDescription;
        imageUrl = url;
        productId = readerProductId;
        enabled = readerEnabled;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getDescription() {
        return description;
    }

    public final ReaderColor getColor() {
        return color;
    }

    public final String getName() {
        return name;
    }

    public final short getProductId() {
        return productId;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
