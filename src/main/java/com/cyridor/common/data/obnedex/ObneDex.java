package com.cyridor.common.data.obnedex;

/**
 * One event of the configuration and the action it runs.
 */
public class ObneDex {
    public String event_name;
    public boolean enabled = true;
    public ObneDexAction action = new ObneDexAction();
}
