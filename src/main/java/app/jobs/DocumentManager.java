/*
 * Fetches document metadata, builds document URLs and uploads files, each after getting a "docs"
 * token from the session manager. Parsed metadata is cached in memory by document id.
 * fetchDocument checks that cache before going to the network, and uploadDocument fills it under
 * the id the server returns, so a later fetch of an uploaded document is answered locally. Token
 * errors and server errors both end in onFailure. A response whose "document" field cannot be
 * mapped throws instead of calling back.
 */
package app.jobs;

import android.util.Log;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.data.permit.DocumentMetaData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import server.api.DocumentApi;

public class DocumentManager {
    public interface DocumentUploadCallback {
        public void onSuccess(DocumentMetaData meta);
        public void onFailure();
    }

    public interface DocumentMetaCallback {
        public void onSuccess(DocumentMetaData meta);
        public void onFailure();
    }

    public interface DocumentUrlCallback {
        public void onSuccess(String url);
        public void onFailure();
    }

    private DriverApp app;
    private DocumentApi documentService;

    /**
     * Keyed by document id. Nothing in this class removes entries, so a cached metadata object is
     * returned for as long as the manager lives.
     */
    private HashMap<String, DocumentMetaData> documentCache = new HashMap<String, DocumentMetaData>();

    public DocumentManager(DriverApp app) {
        this.app = app;
        this.documentService = new DocumentApi(app);
    }

    /**
     * On a cache hit the callback runs synchronously before this method returns. On a miss it runs
     * later, from the token and API callbacks.
     */
    public void fetchDocument(final String id, final DocumentMetaCallback callback) {
        DocumentMetaData doc = documentCache.get(id);
        if(doc != null) {
            callback.onSuccess(doc);
        } else {
            app.getSessionManager().fetchJwt("docs", new SessionManager.TokenCallback() {
                @Override
                public void onToken(String token) {
                    documentService.fetchMetadata(token, id, new DocumentApi.DocumentCallback() {
                        public void onSuccess(json.JsonObject2 json, Object state) {
                            try {
                                // The metadata sits under "document" in the response. It is turned
                                // back into text so the common mapper can bind it to
                                // DocumentMetaData.
                                String jsonDoc = json.get("document").toString();
                                DocumentMetaData meta = CommonJSONMapper.get().readValue(jsonDoc, DocumentMetaData.class);
                                // Stored under the requested id rather than meta._id, so the next
                                // fetch with the same id is a cache hit.
                                documentCache.put(id, meta);
                                callback.onSuccess(meta);
                            } catch (IOException e) {
                                // Parse failures are rethrown unchecked, so the caller's callback
                                // is not invoked on this path.
                                throw new RuntimeException(e);
                            } catch (json.JsonException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        public void onError(int code, int subCode, json.JsonObject2 json, Object tag) {
                            // The network manager sees the result code before the caller is told
                            // of the failure.
                            app.getNetworkManager().handleResultCode(code);
                            callback.onFailure();
                        }
                    }, null);
                }

                @Override
                public void onTokenError() {
                    Log.d("TEST", "Failed to get token.");
                    callback.onFailure();
                }
            });
        }
    }

    /**
     * No cache is used and no metadata request is made. Each call fetches a fresh token and passes
     * it with the id to buildIdUrl.
     */
    public void fetchDocumentUrl(final String id, final DocumentUrlCallback callback) {
        app.getSessionManager().fetchJwt("docs", new SessionManager.TokenCallback() {
            @Override
            public void onToken(String token) {
                callback.onSuccess(documentService.buildIdUrl(token, id));
            }

            @Override
            public void onTokenError() {
                Log.d("TEST", "Failed to get token.");
                callback.onFailure();
            }
        });
    }


    public void uploadDocument(final File file, final DocumentUploadCallback callback) {
        app.getSessionManager().fetchJwt("docs", new SessionManager.TokenCallback() {
            @Override
            public void onToken(String token) {
                documentService.upload(token, file, new DocumentApi.DocumentCallback() {
                    public void onSuccess(json.JsonObject2 json, Object state) {
                        try {
                            String jsonDoc = json.get("document").toString();
                            DocumentMetaData meta = CommonJSONMapper.get().readValue(jsonDoc, DocumentMetaData.class);
                            // An upload has no id beforehand, so the entry is keyed by the
                            // server-assigned _id from the parsed metadata.
                            documentCache.put(meta._id, meta);
                            callback.onSuccess(meta);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (json.JsonException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    public void onError(int code, int subCode, json.JsonObject2 json, Object tag) {
                        app.getNetworkManager().handleResultCode(code);
                        callback.onFailure();
                    }
                }, null);
            }

            @Override
            public void onTokenError() {
                Log.d("TEST", "Failed to get token.");
                callback.onFailure();
            }
        });
    }
}
