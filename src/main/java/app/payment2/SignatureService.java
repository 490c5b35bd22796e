/*
 * Entry point for submitting a captured signature: submitSignature returns an Observable that,
 * once subscribed, fetches a token, prepares and then uploads the signature, reporting each step
 * as a SignatureProgress. The session manager given to the constructor serves both the token fetch
 * and the SignatureApi uploader.
 */
package app.payment2;

import android.graphics.Bitmap;

import app.jobs.SessionManager;

import com.cyridor.driver.data.signature.SignatureUploadResponse;

import server.api.SignatureApi;

import io.reactivex.Observable;

public class SignatureService {
    SessionManager api;
    SignatureApi uploader;

    public static class SignatureProgress {
        public enum Step {
            GETTING_JWT,
            PREPARING_SIGNATURE,
            UPLOADING_SIGNATURE,
            DONE
        }

        public final Step step;
        public final SignatureUploadResponse response;

        public SignatureProgress(Step step, SignatureUploadResponse response) {
            this.step = step;
            this.response = response;
        }
    }

    public void setBusy(boolean busy) {
    }

    public SignatureService(SessionManager api) {
        this.api = api;
        this.uploader = new SignatureApi(api);
    }

    /**
     * Nothing runs until subscription; each subscriber starts its own run through the same task.
     */
    public Observable<SignatureProgress> submitSignature(String bookingCode, String jobCode, String tillNumber, long amount, String signeeName, Bitmap bitmap) {
        return Observable.create(new SignatureTask(this, bookingCode, jobCode, tillNumber, amount, signeeName, bitmap));
    }
}
