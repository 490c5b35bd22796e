package com.fenvevo.readerlib.datecs;

import java.io.IOException;

import audioreader.DatePickerFragment;

/**
 * Supplies the reader object that AudioReaderWrapper creates on first use; may fail with
 * IOException.
 */
public interface AudioReaderFactory {
    DatePickerFragment getReader() throws IOException;
}
