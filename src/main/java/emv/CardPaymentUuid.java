/*
 * Holds the card payment UUID string that CardPaymentUuidParser extracts.
 */
package emv;

public final class CardPaymentUuid {
  private final String uuid;

  public final String getUuid() {
    return this.uuid;
  }

  public CardPaymentUuid(String uuid) {
    super();
    this.uuid = uuid;
  }

}
