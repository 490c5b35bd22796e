package com.cyridor.common.data.obnedex;

/**
 * Data a dongle executor relays to the dispatch server.
 */
public class ObneDexRelay {
    public String type;
    public String data;
}
