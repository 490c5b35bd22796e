package com.cyridor.common.data.obnedex;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's event-action configuration ("obnedex" in the driver config): which action runs on
 * which app event.
 */
public class ObneDexConfig {
    public List<ObneDex> events = new ArrayList<>();
}
