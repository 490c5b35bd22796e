/*
 * Supplies a LocationFix on request through its one getter.
 */
package quanetro.location;

public interface FixProvider {
    LocationFix getFix();
}
