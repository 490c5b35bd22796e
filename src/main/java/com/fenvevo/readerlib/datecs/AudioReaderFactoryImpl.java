/*
 * Builds each reader through AudioReaderProvider from the stored Context; this getReader declares
 * no IOException.
 */
package com.fenvevo.readerlib.datecs;

import android.content.Context;

import audioreader.AudioReader;
import audioreader.AudioReaderProvider;

public class AudioReaderFactoryImpl implements AudioReaderFactory {
    private Context mContext;

    public AudioReaderFactoryImpl(Context context) {
        mContext = context;
    }

    @Override
    public AudioReader getReader() {
        return AudioReaderProvider.create(mContext);
    }
}
