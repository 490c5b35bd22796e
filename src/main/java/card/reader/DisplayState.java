/*
 * A reader state listener that also exposes primary and secondary screens as ReaderType2 values.
 */
package card.reader;

import connection.ReaderType2;

public interface DisplayState extends ReaderStateListener {
    ReaderType2 getPrimaryScreen();
    ReaderType2 getSecondaryScreen();
}
