/*
 * Stages of a connection, from none through initiating and connecting to connected or failed.
 */
package printer.bluetooth;

public enum ConnectionState {

    STATE_NONE, STATE_INITIATING, STATE_CONNECTING, STATE_CONNECTED, STATE_FAILED
}
