/*
 * Single-method contract deciding whether a g1_2 node matches a g1_2 filter.
 */
package comparison;

import do_.g1_2;

public interface Matcher {

    boolean matches(g1_2 node, g1_2 filter);

}
