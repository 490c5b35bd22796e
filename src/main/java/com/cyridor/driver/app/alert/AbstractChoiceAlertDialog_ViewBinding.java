/*
 * Fills the dialog's five view fields from the inflated layout and clears them again on unbind.
 * Each lookup uses ButterKnife's required-view helper, which throws if the id is absent or the
 * view has another type, so the layout must hold all five ids.
 */
package com.cyridor.driver.app.alert;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;

import butterknife.internal.Utils;

public class AbstractChoiceAlertDialog_ViewBinding implements Unbinder {
  private AbstractChoiceAlertDialog target;

  public AbstractChoiceAlertDialog_ViewBinding(AbstractChoiceAlertDialog target, View source) {
    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.titleText, "field 'titleText'", TextView.class);
    target.messageText = Utils.findRequiredViewAsType(source, R.id.messageText, "field 'messageText'", TextView.class);
    target.noButton = Utils.findRequiredViewAsType(source, R.id.noButton, "field 'noButton'", Button.class);
    target.yesButton = Utils.findRequiredViewAsType(source, R.id.yesButton, "field 'yesButton'", Button.class);
    target.okButton = Utils.findRequiredViewAsType(source, R.id.okButton, "field 'okButton'", Button.class);
  }

  @Override
  public void unbind() {
    AbstractChoiceAlertDialog target = this.target;
    // A second unbind throws instead of doing nothing; the target reference is dropped before the
    // fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.messageText = null;
    target.noButton = null;
    target.yesButton = null;
    target.okButton = null;
  }
}
