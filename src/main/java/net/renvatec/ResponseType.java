/*
 * Maps each response category to the WireToken that starts its line, and gives back that token's
 * wire name, so a rendered response begins with the same token it was parsed from.
 */
package net.renvatec;

import app.protocol.Keyed;
import app.protocol.WireToken;

public enum ResponseType implements Keyed {

    /*
     * Fields.
     */
    RESPONSE_EVENT          (WireToken.TOKEN_EVENT),
    RESPONSE_PROMPT         (WireToken.TOKEN_PROMPT),
    RESPONSE_ANSWER         (WireToken.TOKEN_ANSWER),
    RESPONSE_NOTIFICATION   (WireToken.TOKEN_NOTIFICATION);


    /*
     * Imported fields.
     */
    private final Keyed     key;


    /*
     * Startup.
     */
    ResponseType (Keyed key) {
        this.key = key;
    }


    /*
     * Access.
     */
    @Override
    public String wireName () {
        return key.wireName ();
    }
}
