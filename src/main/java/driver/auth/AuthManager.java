/*
 * Drives a login that can fall back across several server nodes. With caching enabled, login first
 * looks for per-company node data stored under a hashed key. Cached data configures a
 * ServerNodeStepper directly; otherwise a POST to the auth endpoint returns the data, and
 * loginCallback caches a filtered copy before configuring the stepper. Each stepper state change
 * calls back here: READY points ServerRegistry at the current node and submits the login to
 * SessionManager, FAILED retries, and EXHAUSTED ends with an error. Session events then end the
 * attempt on success or a password error, or retry on another node. setServerConfig must be called
 * before login, since login and the callbacks read serverConfig and loginRequest.
 */
package driver.auth;

import app.jobs.SessionManager;

import codec.Base64Codec;

import com.cyridor.dispatch.x.R;

import common.Digests;
import model.ResultCodes;

import util.ErrorLog;

import dispatch.storage.DispatchStore;

import java.nio.charset.Charset;

import json.JsonException;
import json.JsonObject2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.api.ServerRegistry;

public class AuthManager implements ServerNodeStepper.StepperListener, SessionManager.StateListener
{

    /**
     * ServerNodeStepper also logs through this logger.
     */
    protected static Logger log = LoggerFactory.getLogger("com.cyridor.driver.auth.AuthManager");
    private static String cacheKeyPrefix = "cuserv_";
    /**
     * Set by beginAuthorization and cleared by endAuthorization. Every stepper, session and login
     * callback returns at once while it is false, so replies that arrive after an attempt has
     * ended are ignored.
     */
    private boolean authorizing;
    private boolean useCache = true;
    /**
     * Defaults to false, so the stepper flow in login runs only after setCachingEnabled(true).
     */
    private boolean cachingEnabled;

    private ServerConfig serverConfig;
    private LoginRequest loginRequest;
    private SessionManager session;
    private ServerNodeStepper stepper;
    private AuthManager.Credentials credentials;
    private DispatchStore cache;
    private AuthListener listener;

    public interface AuthListener {
        void onAuthStarted();
        void onAuthError(int status, int ... extra);
        void onAuthEnded();
    }

    public static class Credentials {
        public String company;
        public String user;
        public String password;

        public Credentials(String company, String user, String password) {
            this.company = company;
            this.user = user;
            this.password = password;
        }
    }

    public static class ServerConfig {

        public String scheme;
        public String host;

        public ServerConfig(String scheme, String host) {
            this.scheme = scheme;
            this.host = host;
        }

        public String baseUrl() {
            return scheme + "://" + host;
        }

    }

    public AuthManager(SessionManager session, DispatchStore cache)
    {
        this.session = session;
        this.session.addListener(this);
        this.cache = cache;
    }

    /**
     * Removes all whitespace from the company concatenated with the base URL, hashes the UTF-8
     * bytes with Digests.DEFAULT, and appends the Base64 text to the prefix. For example, company
     * "my co" and company "myco" give the same key for the same base URL, because the space is
     * removed before hashing.
     */
    private String cacheKey(String company, String baseUrl) {
        String cleaned = (company + baseUrl).replaceAll("\\s", "");
        byte[] digest = Digests.DEFAULT.digest(cleaned.getBytes(Charset.forName("UTF-8")));
        String b64hash = Base64Codec.encode(digest);
        return cacheKeyPrefix + b64hash;
    }

    /**
     * Ends the attempt after reporting, and ending also drops the listener. As a result, only the
     * first error of an attempt reaches the listener.
     */
    private void notifyError(int status, int ... extra) {
        if(listener != null) {
            listener.onAuthError(status, extra);
        }
        endAuthorization();
    }

    /**
     * Stepper callback. It runs synchronously inside the stepper's setState, so it sees the state
     * that was just set.
     */
    @Override
    public void onStateChanged() {
        if(!this.authorizing) {
            return;
        }

        // READY means a node is selected. The registry is pointed at that node before submitting,
        // so the session talks to it. UPDATING is transient inside advance and needs no action.
        switch(this.stepper.state) {
            case READY: {
                this.updateTargetAddress();
                this.performLogin();
                break;
            }
            case EXHAUSTED: {
                log.info("ServerNodeStepper is EXHAUSTED");
                this.notifyError(R.string.node_unable_to_reach_server_node);
                break;
            }
            case UPDATING: {
                break;
            }
            case FAILED: {
                this.retryLogin();
                break;
            }
        }
    }

    /**
     * Session callback. Types 10 and 11 are the only events acted on here.
     */
    @Override
    public void onStateChanged(int type, Object extra) {

        if(!this.authorizing) {
            return;
        }

        switch (type) {
            // Login was rejected
            case 10: {
                log.info("Failed login to " + this.stepper.currentNode() + "!");

                if (extra != null && extra instanceof Integer) {
                    int error = ((Integer)extra).intValue();

                    // The mask keeps bits 16 to 27. A value of 65536 or 196608 ends the attempt
                    // with a password error, and any other code moves on through retryLogin. A
                    // rejection without an Integer extra does nothing.
                    if((error & 0xfff0000) == 65536 ||
                    (error & 0xfff0000) == 196608) {
                        log.info("Wrong password or api version!");
                        this.notifyError(R.string.error_wrong_password);
                    } else {
                        this.retryLogin();
                    }
                }
                break;
            }
            // Session is ready
            case 11: {
                // The attempt stays open unless the session really exists.
                if(this.session.hasSession()) {
                    log.info("Successful login!");
                    this.endAuthorization();
                }
                break;
            }
        }
    }

    public void beginAuthorization() {
        log.info("Began authorization");

        this.authorizing = true;
        if(this.listener != null) {
            this.listener.onAuthStarted();
        }

    }

    /**
     * Unlike endAuthorization, this also drops the stepper and the stored credentials. retryLogin
     * and performLogin therefore must not run until login builds them again.
     */
    public void reset() {
        endAuthorization();
        this.listener = null;
        this.stepper = null;
        this.credentials = null;
    }

    public void endAuthorization() {
        log.info("Ended authorization");

        this.authorizing = false;
        if(this.listener != null) {
            this.listener.onAuthEnded();
        }
        this.listener = null;
    }

    /**
     * With caching disabled, this returns before the listener is stored or authorizing is set. The
     * listener then gets no start, end or error calls for this attempt.
     */
    public void login(String company, String user, String password, AuthListener listener)
    {
        // If caching is not enabled, log in directly
        if(this.cachingEnabled == false) {
            this.session.submitJobStatus(company, user, password);
            return;
        }

        this.listener = listener;

        // Note that we're trying to login
        this.beginAuthorization();

        // Create a new ServerNodeStepper
        this.stepper = new ServerNodeStepper(this, company);

        // Store the submitted credentials for future use
        this.credentials = new Credentials(company, user, password);

        // Check if we have cached data for this company
        String key = this.cacheKey(company, serverConfig.baseUrl());
        log.info("Attempting to load cached data for company '"+company+"' with key " + key);
        JsonObject2 cached = this.cache.loadJson(key, new Long(0));
        // A found entry is ignored when useCache is false, so the server is asked again. On
        // success, loginCallback still rewrites the cache entry.
        if(cached != null && this.useCache) {
            log.info("Setting up ServerNodeStepper from cached data " + cached);
            this.stepper.applyConfig(cached, true);
        } else {
            log.info("Accessing " + serverConfig.baseUrl() + " login");
            // The credentials are passed as the context so that loginCallback can recover the
            // company for the cache key.
            this.loginRequest.postLogin(company, user, password, this.loginCallback, this.credentials);
        }
    }

    /**
     * After a start from cached data, the first failure fetches fresh node data from the server
     * once. consumeFromCache clears its flag, so any later failure steps to the next node instead.
     */
    public void retryLogin() {
        if(this.stepper.consumeFromCache()) {
            log.info("Accessing " + serverConfig.baseUrl());
            this.loginRequest.postLogin(this.credentials.company, this.credentials.user, this.credentials.password, this.loginCallback, this.credentials);
        } else {
            this.stepper.advance();
        }
    }

    public void setServerConfig(ServerConfig config) {
        serverConfig = config;
        // Rebuilds the login request, so a changed config applies to the next POST.
        loginRequest = new LoginRequest(serverConfig.baseUrl() + "/AdminService/v1/auth/user");
    }

    public void setCachingEnabled(boolean enabled) {
        this.cachingEnabled = enabled;
    }

    public void setUseCache(boolean use_cache) {
        this.useCache = use_cache;
    }

    /**
     * A token from the stepper's config takes precedence over the stored password. With neither,
     * nothing is submitted and the attempt waits.
     */
    public void performLogin() {
        if(this.stepper.token != null) {
            log.info("Token login to " + this.stepper.currentNode());
            this.session.submitEvent(this.stepper.token);
        } else if (this.credentials != null) {
            log.info("Normal login to " + this.stepper.currentNode());
            this.session.submitJobStatus(this.credentials.company, this.credentials.user, this.credentials.password);
        }
    }

    /**
     * Replaces the registry's whole server list with just the current node.
     */
    public void updateTargetAddress() {
        log.info("Updating target address (current node) " + this.stepper.currentNode());
        ServerRegistry.setServers(new ServerRegistry.ServerEntry[] {this.stepper.currentNode()});
    }


    /**
     * One instance is shared by every postLogin call. On success, any context that is not a
     * Credentials object is ignored.
     */
    private LoginCallback loginCallback = new LoginCallback() {

        @Override
        public void onSuccess(String tag, JsonObject2 response, Object extra) {
            // Only continue if we're logging in, that sort of stuff
            if(!authorizing || extra == null || !(extra instanceof Credentials)) {
                return;
            }

            try {
                Credentials credentials = (Credentials)extra;

                // Filter cached the entries we are interested to store
                String[] keys = {
                        "alt_domains",
                        "domain",
                        "redirect_url"
                };
                // token is not among the kept keys, so a stepper set up from cached data has no
                // token and performLogin falls back to the password.
                JsonObject2 toCache = new JsonObject2(response, keys);
                String key = cacheKey(credentials.company, serverConfig.baseUrl());

                // Now, save the data to the cache
                log.info("Caching data " + toCache + " for company '" + credentials.company + "' with key " + key);
                cache.saveJson(key, toCache, new Long(0));

                // Setup the ServerNodeStepper
                log.info("Setting up ServerNodeStepper from data " + toCache);
                // The full response, not the filtered copy, configures the stepper, so a token in
                // it is used for this attempt.
                stepper.applyConfig(response, false);
            } catch(JsonException e) {
                log.info("Failed to process successful access response", e);
                notifyError(R.string._error_failed_to_process_server_response);
                ErrorLog.report(e);
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(String tag, int result, int statusCode, JsonObject2 response, Object extra) {
            // If we're not autorizing, just don't do anyting.
            if(!authorizing) {
                return;
            }

            // error stays -1 when there is no body or no retcode. A completed request then goes to
            // the HTTP status check instead.
            int error = -1;
            String message = null;
            boolean handled = false;
            String contextMessage = "Undefined";

            // Try to access error information from response (if it has any)
            if(response != null) {
                error = response.optInt("retcode", -1);
                message = response.optString("message", null);
            }

            // Check result code first
            switch(result) {
                // The request went through, inspect the response
                case 0: {
                    if(error >= 0) {
                        // The response carries an error code, try to process it
                        handled = true;
                        // The first three values give a password error and 65536 gives an
                        // API-version error. How a retcode is compared with each value is left to
                        // ResultCodes.matches.
                        if(ResultCodes.matches(error, 196608) ||
                                ResultCodes.matches(error, 2162688) ||
                                ResultCodes.matches(error, 2228224)) {
                            notifyError(R.string.error_wrong_password);
                            contextMessage = "Wrong email or password";
                        } else if(ResultCodes.matches(error, 65536)) {
                            notifyError(R.string._error_wrong_api_version);
                            contextMessage = "Wrong API version";
                        } else {
                            // Any other retcode falls through to the unknown-error report below,
                            // while a non-empty server message still replaces the log reason.
                            handled = false;
                        }

                        if(message != null && message.length() > 0) {
                            contextMessage = message;
                        }
                    } else if(statusCode == 401) {
                        handled = true;
                        notifyError(R.string.error_wrong_password);
                        contextMessage = "Wrong password or api version";
                    }
                    break;
                }

                // Handle malformed responses
                case 16384: {
                    handled = true;
                    contextMessage = "Malformed server response";
                    notifyError(R.string._error_malformed_server_response);
                    break;
                }

                // Handle failed to reach server errors
                case 32768: {
                    handled = true;
                    contextMessage = "Failed to reach server";
                    notifyError(R.string._error_failed_to_reach_server);
                    break;
                }
            }

            // If this was not properly handled, this must be an unknown error...
            if(!handled) {
                // Result and HTTP status are passed as extras. Every path through this method
                // reaches notifyError, so every failure ends the attempt.
                notifyError(R.string._error_unknown, result, statusCode);
            }

            // Write some to debugging output
            log.info("Failed access to " + serverConfig.baseUrl() +
                    " login (Reason: " + contextMessage +
                    ", Result: " + result +
                    ", HTTPStatus: " + statusCode +
                    ", Response: " + response +
                    ")");
        }

    };

}
