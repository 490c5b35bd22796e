/*
 * Handles the final upload step of a signature submission. On success it calls setBusy(false),
 * stores the metadata on the shared response, emits DONE and completes the stream; on error it
 * calls setBusy(false) and fails the stream. Every value it needs is reached through the
 * PrepareCallback chain.
 */
package app.payment2;

import com.cyridor.driver.data.signature.SignatureMetadata;
import com.cyridor.driver.data.signature.SignatureUploadResponse;

import server.api.SignatureApi;

class UploadCallback implements SignatureApi.SignatureMetadataCallback {
    final PrepareCallback prepareCallback;

    UploadCallback(PrepareCallback prepareCallback) {
        this.prepareCallback = prepareCallback;
    }

    @Override
    public void onError() {
        prepareCallback.tokenCallback.task.service.setBusy(false);
        prepareCallback.tokenCallback.emitter.onError(new Exception("Failed to upload signature."));
    }

    @Override
    public void onSuccess(SignatureMetadata resp) {
        prepareCallback.tokenCallback.task.service.setBusy(false);
        SignatureUploadResponse response = prepareCallback.tokenCallback.response;
        response.metadata = resp;
        prepareCallback.tokenCallback.emitter.onNext(new SignatureService.SignatureProgress(SignatureService.SignatureProgress.Step.DONE, response));
        prepareCallback.tokenCallback.emitter.onComplete();
    }
}
