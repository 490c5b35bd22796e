/*
 * Contract for copying and merging g0_2 nodes, naming and keying e_2 paths, attaching a node to a
 * selector and loading a T from a root.
 */
package serialization;

import do_.g0_2;

import java.util.Collection;

import mm.e_2;

public interface TreeStore<T> {

  g0_2 copy(g0_2 node);

  g0_2 merge(Collection<g0_2> list);

  String keyOf(e_2 selector);

  String nameOf(e_2 path);

  void attach(g0_2 node, e_2 selector);

  T load(e_2 root);

}
