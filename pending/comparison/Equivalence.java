/*
 * Contract with two checks on a pair of g0_2 values, isSame and isEqual. DEFAULT comes from the
 * Rules defaults holder, and ItemMatcher compares two g1_2 items.
 */
package comparison;

import do_.g0_2;
import do_.g1_2;

public interface Equivalence {

  Equivalence DEFAULT = Rules.defaults.getDefault();

  boolean isSame(g0_2 obj1, g0_2 obj2);

  boolean isEqual(g0_2 obj1, g0_2 obj2);

  interface ItemMatcher {
    boolean matches(g1_2 item1, g1_2 item2);
  }
}
