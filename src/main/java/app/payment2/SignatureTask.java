/*
 * Starts one signature submission per subscriber: it builds the prepare request, emits GETTING_JWT
 * and asks the session manager for a token with subject "signature". The later steps run in
 * SignatureTokenCallback, PrepareCallback and UploadCallback, which reach this task's service and
 * bitmap through their chain.
 */
package app.payment2;

import android.graphics.Bitmap;

import com.cyridor.driver.data.signature.SignaturePrepare;
import com.cyridor.driver.data.signature.SignatureUploadResponse;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

class SignatureTask implements ObservableOnSubscribe<SignatureService.SignatureProgress> {
    final SignatureService service;
    final String firstPart;
    final String secondPart;
    final String thirdPart;
    final long timestamp;
    final String signee;
    final Bitmap signature;

    SignatureTask(SignatureService service, String first, String second, String third, long timestamp, String signee, Bitmap signature) {
        this.service = service;
        this.firstPart = first;
        this.secondPart = second;
        this.thirdPart = third;
        this.timestamp = timestamp;
        this.signee = signee;
        this.signature = signature;
    }

    @Override
    public void subscribe(ObservableEmitter<SignatureService.SignatureProgress> emitter) {
        // One response per subscription is shared by every later step, so every progress item
        // points to the same object and sees fields filled in later.
        SignatureUploadResponse response = new SignatureUploadResponse();
        SignaturePrepare prepare = new SignaturePrepare();

        // Joins the four values with colons; from SignatureService they are booking code, job
        // code, till number and amount, e.g. "B1:J2:T3:500".
        prepare.reference = String.format("%s:%s:%s:%d", firstPart, secondPart, thirdPart, timestamp);
        prepare.signee = signee;

        emitter.onNext(new SignatureService.SignatureProgress(SignatureService.SignatureProgress.Step.GETTING_JWT, response));

        service.api.fetchJwt("signature", new SignatureTokenCallback(this, emitter, response, prepare));
    }
}
