package com.cyridor.common.data.config.menu;

/**
 * A menu button that opens a web page.
 */
public class WebButton extends MenuButton {
    public String label;
    public String url;
    public boolean enabled = true;
}
