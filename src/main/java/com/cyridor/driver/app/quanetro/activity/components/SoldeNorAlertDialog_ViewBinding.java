/*
 * Assigns the dialog's recycler, title and two button fields by id from the given layout, and
 * clears them on unbind. A lookup fails if a view is missing or of another type.
 */
package com.cyridor.driver.app.quanetro.activity.components;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;

import butterknife.internal.Utils;

public class SoldeNorAlertDialog_ViewBinding implements Unbinder {
    private SoldeNorAlertDialog target;

    public SoldeNorAlertDialog_ViewBinding(SoldeNorAlertDialog target, View source) {
        this.target = target;

        target.tariffRecyclerView = Utils.findRequiredViewAsType(source, R.id.tariffRecyclerView, "field 'tariffRecyclerView'", RecyclerView.class);
        target.titleText = Utils.findRequiredViewAsType(source, R.id.titleText, "field 'titleText'", TextView.class);
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", TextView.class);
        // Both buttons are looked up as TextViews, matching the field types in the dialog.
        target.okButton = Utils.findRequiredViewAsType(source, R.id.okButton, "field 'okButton'", TextView.class);
    }

    @Override
    public void unbind() {
        SoldeNorAlertDialog target = this.target;
        // Unbinding twice throws, since the first call clears the stored target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tariffRecyclerView = null;
        target.titleText = null;
        target.cancelButton = null;
        target.okButton = null;
    }
}
