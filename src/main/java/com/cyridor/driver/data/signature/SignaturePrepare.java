package com.cyridor.driver.data.signature;

/** The form the signature service's prepare call sends: the colon-joined reference and the signee's name. */
public class SignaturePrepare {
    public String reference;
    public String signee;
}
