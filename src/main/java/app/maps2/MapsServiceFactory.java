/*
 * Builds the maps service for a server URI, backed by the client implementation.
 */
package app.maps2;

import app.maps.client.MapsServiceImpl;

public class MapsServiceFactory {
    public static MapsService create(String serverUri) {
        return new MapsServiceImpl(serverUri);
    }
}
