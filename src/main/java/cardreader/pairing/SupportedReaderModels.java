/*
 * Lists the supported reader models, DatecsV2 then DatecsV1; each call returns the same array, so
 * writing into it changes what every caller sees.
 */
package cardreader.pairing;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

public final class SupportedReaderModels {
    private static final ReaderModel[] SUPPORTED_MODELS = new ReaderModel[]{
        ReaderModel.DatecsV2,
        ReaderModel.DatecsV1
    };

    public static final ReaderModel[] getSupportedModels() {
        return SUPPORTED_MODELS;
    }
}
