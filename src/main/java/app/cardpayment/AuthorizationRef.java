/*
 * Reader event pairing an authorization id with a TLV message builder; both are set once in the
 * constructor and never reassigned.
 */
package app.cardpayment;

import card.reader.ReaderEvent;
import card.reader.TlvMessage;

import java.util.UUID;

public final class AuthorizationRef implements ReaderEvent{

    private final UUID authId;
    /**
     * Held by reference, so every caller of getAuthorization gets the same builder object.
     */
    private final TlvMessage.TlvBuilder authorization;

    public AuthorizationRef(UUID authId, TlvMessage.TlvBuilder authorization) {
        this.authId = authId;
        this.authorization = authorization;

    }

    public final TlvMessage.TlvBuilder getAuthorization() {
        return this.authorization;
    }

    public final UUID getAuthId() {
        return this.authId;
    }

}
