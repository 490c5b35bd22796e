// Stand-in for the audio-jack card reader library's entry point: opens the reader behind the headphone jack.
package audioreader;

import android.content.Context;

public final class AudioReaderProvider {
    private AudioReaderProvider() {
    }

    public static AudioReader create(Context context) {
        return new AudioReader();
    }
}
