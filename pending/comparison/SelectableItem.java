/*
 * A g1_2 item that also exposes an f1_2 selector.
 */
package comparison;

import do_.g1_2;

import mm.f1_2;

public interface SelectableItem extends g1_2 {
  f1_2 getSelector();
}
