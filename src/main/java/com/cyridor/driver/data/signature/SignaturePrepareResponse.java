package com.cyridor.driver.data.signature;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The signature service's answer to prepare: the signature record it opened and the token its upload uses. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignaturePrepareResponse {
    public Signature signature;
    public String token;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Signature {
        public String _id;
    }
}
