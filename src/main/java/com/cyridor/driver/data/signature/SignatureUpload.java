package com.cyridor.driver.data.signature;

import android.graphics.Bitmap;

/** What the upload call sends: the prepare answer (record id, token) and the signature image. */
public class SignatureUpload {
    public SignaturePrepareResponse signaturePrepareResponse;
    public Bitmap signature;
}
