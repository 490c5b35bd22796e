/*
 * Binds the adapter view holder's labelText field to the R.id.labelText view inside the item view,
 * and clears that field again on unbind.
 */
package com.cyridor.driver.app.quanetro;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyridor.dispatch.x.R;

public class QuanetroButtonsRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder
{
    private QuanetroButtonsRecyclerAdapter.ViewHolder target;

    public QuanetroButtonsRecyclerAdapter$ViewHolder_ViewBinding(QuanetroButtonsRecyclerAdapter.ViewHolder target,
        View source)
    {
        this.target = target;

        target.labelText = Utils.findRequiredViewAsType(source, R.id.labelText, "field 'labelText'", TextView.class);
    }

    @Override
    public void unbind()
    {
        QuanetroButtonsRecyclerAdapter.ViewHolder target = this.target;
        // A second unbind finds target already null and throws, so each binding can be unbound
        // only once.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.labelText = null;
    }
}
