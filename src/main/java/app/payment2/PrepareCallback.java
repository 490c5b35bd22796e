/*
 * Handles the reply to the signature prepare request, the second network step of a submission. On
 * success it records the prepare response on the shared response, reports UPLOADING_SIGNATURE and
 * starts the upload with an UploadCallback chained to this object; on error it calls
 * setBusy(false) and fails the stream.
 */
package app.payment2;

import com.cyridor.driver.data.signature.SignaturePrepareResponse;
import com.cyridor.driver.data.signature.SignatureUpload;
import com.cyridor.driver.data.signature.SignatureUploadResponse;

import server.api.SignatureApi;

class PrepareCallback implements SignatureApi.SignaturePrepareCallback {
    final SignatureTokenCallback tokenCallback;

    PrepareCallback(SignatureTokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }

    @Override
    public void onError() {
        tokenCallback.task.service.setBusy(false);
        tokenCallback.emitter.onError(new Exception("Failed to prepare signature."));
    }

    @Override
    public void onSuccess(SignaturePrepareResponse resp) {
        // The upload carries the prepare response together with the bitmap held by the task.
        SignatureUpload upload = new SignatureUpload();
        upload.signaturePrepareResponse = resp;
        upload.signature = tokenCallback.task.signature;

        SignatureUploadResponse uploadResponse = tokenCallback.response;
        uploadResponse.prepareResponse = resp;

        tokenCallback.emitter.onNext(new SignatureService.SignatureProgress(SignatureService.SignatureProgress.Step.UPLOADING_SIGNATURE, uploadResponse));
        tokenCallback.task.service.uploader.uploadSignature(upload, new UploadCallback(this));
    }
}
