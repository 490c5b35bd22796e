/*
 * Wires ChoiceListActivity's itemRecycler and cancelButton fields from a view tree and clears them
 * again. The constructor looks both views up by id and type and fails if either is missing; unbind
 * nulls both fields and may run only once.
 */
package com.cyridor.driver.app.activity;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;

import butterknife.internal.Utils;

public class ChoiceListActivity_ViewBinding implements Unbinder {
    private ChoiceListActivity target;

    public ChoiceListActivity_ViewBinding(ChoiceListActivity target, View source) {
        this.target = target;

        target.itemRecycler = Utils.findRequiredViewAsType(source, R.id.itemRecycler, "field 'itemRecycler'", RecyclerView.class);
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
    }

    @Override
    public void unbind() {
        ChoiceListActivity target = this.target;
        // The target is nulled on the first unbind, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.itemRecycler = null;
        target.cancelButton = null;
    }
}
