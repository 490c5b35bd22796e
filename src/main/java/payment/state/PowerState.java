/*
 * Power states that ParsedReaderStatus decodes from bits 5-6 of a status byte.
 */
package payment.state;

public enum PowerState {
    PowerOff,
    PowerOn
}
