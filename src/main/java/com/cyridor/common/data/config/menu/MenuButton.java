package com.cyridor.common.data.config.menu;

/**
 * A custom button the company configures for a menu of the driver app.
 */
public class MenuButton {
}
