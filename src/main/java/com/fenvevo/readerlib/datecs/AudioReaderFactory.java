/*
 * Source of AudioReader objects, used whenever the wrapper holds none.
 */
package com.fenvevo.readerlib.datecs;

import java.io.IOException;

import audioreader.AudioReader;

public interface AudioReaderFactory {
    AudioReader getReader() throws IOException;
}
