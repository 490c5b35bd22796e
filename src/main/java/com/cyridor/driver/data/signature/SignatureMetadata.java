package com.cyridor.driver.data.signature;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The "metadata" of an uploaded signature document: the hash of its file reference. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignatureMetadata {
    public String fileref_hash;
}
