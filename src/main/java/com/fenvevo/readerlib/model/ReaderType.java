package com.fenvevo.readerlib.model;

/** The card reader models: the audio-jack chip-and-signature reader, the PIN+ over the audio jack (GMX) or USB (Air). */
public enum ReaderType {
    CHIPSIG,
    PINPLUS_GMX,
    PINPLUS_AIR
}
