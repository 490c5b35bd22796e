package com.cyridor.driver.data.relay;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail the dispatch server relays for the driver (UserApi.sendRelayMail), e.g. a receipt PDF.
 */
public class RelayMailRequest {
    public static class Attachment {
        public String content_type;
        public String filename;
        public String data;
    }

    public String recipient;
    public String subject;
    public String body;
    public List<Attachment> attachments = new ArrayList<>();
}
