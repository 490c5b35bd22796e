package com.cyridor.common.data.obnedex;

/**
 * The dongle executor's configuration sent with the company settings.
 */
public class ObneDexConfig {
}
