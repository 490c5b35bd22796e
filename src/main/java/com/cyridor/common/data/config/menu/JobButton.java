package com.cyridor.common.data.config.menu;

/**
 * A job control button the company configures: which control and whether it is shown.
 */
public class JobButton extends MenuButton {
    /** The controls of a job's screen. */
    public enum JobControl {
        callout, wait, pob, cancel, clearing, deliver
    }

    public JobControl id;
    public boolean enabled = true;
}
