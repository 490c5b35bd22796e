/*
 * Links the token fetch to the voice upload. With a token it starts FileUploader.upload with the
 * stored kind and target and hands the result to UploadResultCallback; if no token comes, it
 * reports a failed upload.
 */
package app.messages2;

import app.jobs.SessionManager;

import android.util.Log;

class TokenUploadCallback implements SessionManager.TokenCallback {

    final ChatManager chatManager;
    final String kind;
    final String target;
    final ChatRecipient recipient;

    TokenUploadCallback(ChatManager chatManager, final String kind, final String target, final ChatRecipient recipient) {
        this.chatManager = chatManager;
        this.kind = kind;
        this.target = target;
        this.recipient = recipient;
    }

    @Override
    public void onToken(String token) {
        // recipient stays here for UploadResultCallback to read through its parent.
        chatManager.uploader.upload(token, kind, target, new UploadResultCallback(this), null);
    }

    @Override
    public void onTokenError() {
        Log.d("TEST", "Failed to get token.");

        chatManager.reportUploadResult(false);
    }
}
