package com.cyridor.driver.data.signature;

/** Fills up along a signature submission: the prepare answer, then the uploaded document's metadata. */
public class SignatureUploadResponse {
    public SignaturePrepareResponse prepareResponse;
    public SignatureMetadata metadata;
}
