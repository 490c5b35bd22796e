/*
 * Immutable holder for a name, a label and a list of TlvMessage values.
 */
package emv;

import java.util.List;

import card.reader.TlvMessage;

public final class SignatureData {
  private final List<TlvMessage> points;
  private final String label;
  /**
   * name is stored but has no getter in this class.
   */
  private final String name;

  public final List<TlvMessage> getPoints() {
    return this.points;
  }

  public final String getLabel() {
    return this.label;
  }

  public SignatureData(String name, List<? extends TlvMessage> points, String label) {
    super();
    this.name = name;
    // The cast only narrows the wildcard; the list is stored as given.
    this.points = (List<TlvMessage>) points;
    this.label = label;
  }

}
