/*
 * Receives the token requested by SignatureTask and starts the prepare request with it, passing
 * the emitter, shared response and prepare request on to PrepareCallback. PREPARING_SIGNATURE is
 * reported before the request is sent.
 */
package app.payment2;

import app.jobs.SessionManager;

import com.cyridor.driver.data.signature.SignaturePrepare;
import com.cyridor.driver.data.signature.SignatureUploadResponse;

import java.io.UnsupportedEncodingException;

import io.reactivex.ObservableEmitter;

class SignatureTokenCallback implements SessionManager.TokenCallback {
    final SignatureTask task;
    final ObservableEmitter<SignatureService.SignatureProgress> emitter;
    final SignatureUploadResponse response;
    final SignaturePrepare prepare;

    SignatureTokenCallback(SignatureTask task, ObservableEmitter<SignatureService.SignatureProgress> emitter, SignatureUploadResponse response, SignaturePrepare prepare) {
        this.task = task;
        this.emitter = emitter;
        this.response = response;
        this.prepare = prepare;
    }

    @Override
    public void onToken(String token) {
        try {
            emitter.onNext(new SignatureService.SignatureProgress(SignatureService.SignatureProgress.Step.PREPARING_SIGNATURE, response));
            task.service.uploader.prepareSignature(prepare, token, new PrepareCallback(this));
        } catch (UnsupportedEncodingException e) {
            // prepareSignature can throw UnsupportedEncodingException; setBusy(false) is called
            // and the stream fails with that exception.
            task.service.setBusy(false);
            emitter.onError(e);
        }
    }

    @Override
    public void onTokenError() {
        // A failed token fetch ends the stream with an error, and no prepare request is sent.
        emitter.onError(new Exception("Failed to get token for subject 'signature'"));
    }
}
