package sms;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A text message on its way, with the id its send result comes back under (1, 2, ...).
 */
public class PendingSms {
    private static final AtomicInteger ids = new AtomicInteger();

    public final int id;
    public final SmsPayload payload;

    public PendingSms(SmsPayload payload) {
        this.id = ids.incrementAndGet();
        this.payload = payload;
    }
}
