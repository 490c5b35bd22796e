/*
 * Connects the card, nameText and phoneText fields of a
 * PassengerChoiceListActivity.JobClientInfoChoiceViewHolder to views in its row, found by id and
 * checked by type. A missing view makes the lookup fail. unbind clears the three fields and the
 * stored holder.
 */
package com.cyridor.driver.app.activity;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;

import butterknife.internal.Utils;

public class PassengerChoiceListActivity$JobClientInfoChoiceViewHolder_ViewBinding implements Unbinder {
    private PassengerChoiceListActivity.JobClientInfoChoiceViewHolder target;

    public PassengerChoiceListActivity$JobClientInfoChoiceViewHolder_ViewBinding(PassengerChoiceListActivity.JobClientInfoChoiceViewHolder target, View source) {
        this.target = target;

        target.card = Utils.findRequiredViewAsType(source, R.id.card, "field 'card'", CardView.class);
        target.nameText = Utils.findRequiredViewAsType(source, R.id.nameText, "field 'nameText'", TextView.class);
        target.phoneText = Utils.findRequiredViewAsType(source, R.id.phoneText, "field 'phoneText'", TextView.class);
    }

    @Override
    public void unbind() {
        PassengerChoiceListActivity.JobClientInfoChoiceViewHolder target = this.target;
        // The holder reference is nulled on the first unbind, so a second call throws
        // IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.card = null;
        target.nameText = null;
        target.phoneText = null;
    }
}
