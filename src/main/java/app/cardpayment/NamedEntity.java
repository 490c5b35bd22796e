/*
 * Contract for entities that expose an integer id and a name.
 */
package app.cardpayment;

public interface NamedEntity {
    int getId();

    String getName();
}
