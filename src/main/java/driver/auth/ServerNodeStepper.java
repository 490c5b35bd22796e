/*
 * Holds an ordered list of server nodes for one company and walks it, reporting every state change
 * to its listener synchronously. applyConfig builds the list from JSON with the primary domain
 * first, keeps an optional token and whether the data came from cache, then calls advance to
 * select the first node. advance ends READY while a node remains, otherwise EXHAUSTED. onNodeError
 * either keeps the current node or reports FAILED.
 */
package driver.auth;

import java.util.ArrayList;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import com.cyridor.driver.app.DriverApp;

import server.api.ServerRegistry;

public class ServerNodeStepper
{

    public interface StepperListener {
        void onStateChanged();
    }

    public static enum StepperState {
        UPDATING, READY, FAILED, EXHAUSTED
    }

    public final StepperListener listener;
    public final String company;
    public StepperState state;
    public int index;
    public ServerRegistry.ServerEntry[] nodes;
    public String token;
    public boolean fromCache;

    public ServerNodeStepper(StepperListener listener, String company) {
        this.listener = listener;
        this.company = company;
        this.state = StepperState.UPDATING;
    }

    /**
     * Valid only after applyConfig, while index lies inside the list.
     */
    public ServerRegistry.ServerEntry currentNode() {
        return this.nodes[this.index] ;
    }

    /**
     * Each call sets UPDATING first and then READY or EXHAUSTED, so the listener hears two
     * changes. For example, with two nodes index goes from -1 to 0 (READY), then to 1 (READY),
     * then to 2 (EXHAUSTED).
     */
    public void advance() {

        if (this.index >= 0) {
            AuthManager.log.info("Stepping to next server node...");
        }

        this.setState(StepperState.UPDATING);

        ++this.index;

        if(this.nodes != null && this.index < this.nodes.length) {
            this.setState(StepperState.READY);
            return;
        }

        this.setState(StepperState.EXHAUSTED);
    }

    /**
     * A node with status 1 is selected again (READY). Any other status reports FAILED.
     */
    public void onNodeError() {
        if (this.currentNode().status == 1) {
            this.setState(StepperState.READY);
        } else {
            this.setState(StepperState.FAILED);
        }
    }

    public void setState(StepperState state) {
        this.state = state;
        this.listener.onStateChanged();
    }

    public void applyConfig(JsonObject2 json, boolean fromCache) {

        try {

            this.fromCache = fromCache;

            // Use the token
            String token = json.optString("token", null);
            this.token = token;

            String domain = json.getString("domain");

            JsonArray2 altDomains = json.optArray("alt_domains");
            // Starts at -1 so that the advance at the end lands on the first node.
            this.index = -1;
            ArrayList<ServerRegistry.ServerEntry> nodes = new ArrayList<ServerRegistry.ServerEntry>();
            // The primary domain always comes first, under the auth server setting's scheme.
            // Alternates are parsed by ServerNode's string constructor.
            nodes.add(new ServerRegistry.ServerEntry(DriverApp.getInstance().getServerSettings().auth_server.protocol, domain));

            // With no alt_domains, the primary domain is the only node.
            for (int i = 0; altDomains != null && i < altDomains.length(); i++) {
                nodes.add(new ServerRegistry.ServerEntry(altDomains.getString(i)));
            }

            ServerRegistry.ServerEntry[] out = new ServerRegistry.ServerEntry[nodes.size()];
            nodes.toArray(out);
            this.nodes = out;
            this.advance();
        } catch (JsonException e) {
            // If reading fails, advance is skipped, so no state change is reported.
            e.printStackTrace();
        }
    }

    /**
     * Returns true at most once per cache-based applyConfig, clearing the flag as it does.
     */
    public boolean consumeFromCache() {
        if(this.fromCache == true) {
            this.fromCache = false;
            return true;
        }

        return false;
    }


}
