package com.cyridor.driver.data.permit;

/**
 * The driver's permits as the server lists them at login.
 */
public class PermitsResponse {
}
