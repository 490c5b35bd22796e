/*
 * Holds the results of a maps service response; the list starts empty, not null.
 */
package com.cyridor.driver.app.geo.maps.data;

import java.util.ArrayList;

public class MapsServiceResponse {
    public ArrayList<MapsServiceResult> results = new ArrayList<>();
}
