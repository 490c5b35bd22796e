/*
 * Wraps the TlvMessage list that EmvCommandsParser produces for readSignaturePoints.
 */
package emv;

import java.util.List;

import card.reader.TlvMessage;

public final class SignaturePoints {
  private final List<TlvMessage> points;

  public final List<TlvMessage> getPoints() {
    return this.points;
  }

  public SignaturePoints(List<? extends TlvMessage> points) {
    super();
    // The list is kept as given after a cast that only narrows the wildcard.
    this.points = (List<TlvMessage>) points;
  }

}
