/*
 * Adapts an m_2 model to no.b_2.c_2: each call casts the node to dm.d_2, so any other type throws
 * ClassCastException, and returns ChildNodes.list for it.
 */
package mapping;

import dm.m_2;

class ChildNodeResolver implements no.b_2.c_2 {
    private final m_2 model;
    public ChildNodeResolver(m_2 model) {
        this.model = model;
    }

    @Override
    public Iterable a(Object node) {
        return ChildNodes.list(model, (dm.d_2) node);
    }
}
