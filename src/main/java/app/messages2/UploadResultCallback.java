/*
 * Completes a voice upload. On success it turns the server's file id into a voice chat message for
 * the stored recipient and reports success; on error it lets the network manager handle the HTTP
 * code and reports the failure.
 */
package app.messages2;

import android.util.Log;

import json.JsonException;
import json.JsonObject2;

import chat.ChatMessage;

import chat.FileUploader;

class UploadResultCallback implements FileUploader.UploadListener {

    final TokenUploadCallback parent;

    UploadResultCallback(final TokenUploadCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(int httpResult, int apiResult, JsonObject2 error, Object userData) {
        parent.chatManager.app.getNetworkManager().handleResultCode(httpResult);

        Log.d("TEST", "Failed to upload audio message.");
        parent.chatManager.reportUploadResult(false);
    }

    @Override
    public void onSuccess(JsonObject2 response, Object userData) {

        try {
            // extract filename
            final String filename = response.getObject("metadata").getString("id");
            final ChatMessage message = new ChatMessage();
            // Only voiceId is set here; sendMessage adds the location.
            message.voiceId = filename;

            parent.chatManager.sendMessage(message, parent.recipient);
            parent.chatManager.reportUploadResult(true);
        } catch (JsonException jx) {
            jx.printStackTrace();
        }
    }
}
