// Stand-in for the audio-jack card reader library's error: an I/O failure with the reader's error code.
package audioreader;

import java.io.IOException;

public class AudioReaderException extends IOException {
    private final int mCode;

    public AudioReaderException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
