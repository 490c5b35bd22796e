package com.cyridor.common.data.notify;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's text notices since ts.
 */
public class TextMessages {
    public long ts;
    public List<TextMessage> sms = new ArrayList<>();
}
