package com.cyridor.common.data.notify;

/**
 * A text notice the server sends for the driver.
 */
public class TextMessage {
}
