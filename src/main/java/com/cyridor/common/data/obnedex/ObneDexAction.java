package com.cyridor.common.data.obnedex;

import java.util.List;

/**
 * An action: its type, its settings (JSON text) and the client domains that run it.
 */
public class ObneDexAction {
    public String type;
    public String data;
    public List<String> domains;
}
