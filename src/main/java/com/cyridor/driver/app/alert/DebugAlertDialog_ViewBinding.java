/*
 * Fills the debug dialog's ten view fields from the inflated layout and clears them on unbind, in
 * the same order both times. Each lookup throws if its id is absent or the view has the wrong
 * type, so the debug layout must hold every one of these views.
 */
package com.cyridor.driver.app.alert;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;

import butterknife.internal.Utils;

public class DebugAlertDialog_ViewBinding implements Unbinder {
  private DebugAlertDialog target;

  /**
   * source is the root view given to ButterKnife.bind; every lookup searches beneath it.
   */
  public DebugAlertDialog_ViewBinding(DebugAlertDialog target, View source) {
    this.target = target;

    // Field names and ids match except for case here: the field useAuthServerCheckbox is bound to
    // id useAuthServerCheckBox.
    target.useAuthServerCheckbox = Utils.findRequiredViewAsType(source, R.id.useAuthServerCheckBox, "field 'useAuthServerCheckbox'", CheckBox.class);
    target.serverRadioGroup = Utils.findRequiredViewAsType(source, R.id.serverRadioGroup, "field 'serverRadioGroup'", RadioGroup.class);
    target.serverProductionRadioButton = Utils.findRequiredViewAsType(source, R.id.serverProductionRadioButton, "field 'serverProductionRadioButton'", RadioButton.class);
    target.serverReleaseCandidateRadioButton = Utils.findRequiredViewAsType(source, R.id.serverReleaseCandidateRadioButton, "field 'serverReleaseCandidateRadioButton'", RadioButton.class);
    target.serverTestRadioButton = Utils.findRequiredViewAsType(source, R.id.serverTestRadioButton, "field 'serverTestRadioButton'", RadioButton.class);
    // The plain lookup skips the type check because the field is declared as a plain View.
    target.serviceServer = Utils.findRequiredView(source, R.id.serviceServer, "field 'serviceServer'");
    target.serviceServerAddressEditText = Utils.findRequiredViewAsType(source, R.id.serviceServerAddressEditText, "field 'serviceServerAddressEditText'", EditText.class);
    target.retainSettingsCheckBox = Utils.findRequiredViewAsType(source, R.id.retainSettingsCheckBox, "field 'retainSettingsCheckBox'", CheckBox.class);
    target.resetButton = Utils.findRequiredViewAsType(source, R.id.resetButton, "field 'resetButton'", Button.class);
    target.confirmButton = Utils.findRequiredViewAsType(source, R.id.confirmButton, "field 'confirmButton'", Button.class);
  }

  @Override
  public void unbind() {
    DebugAlertDialog target = this.target;
    // Unbinding twice throws; the target reference is cleared first, then each field is set to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.useAuthServerCheckbox = null;
    target.serverRadioGroup = null;
    target.serverProductionRadioButton = null;
    target.serverReleaseCandidateRadioButton = null;
    target.serverTestRadioButton = null;
    target.serviceServer = null;
    target.serviceServerAddressEditText = null;
    target.retainSettingsCheckBox = null;
    target.resetButton = null;
    target.confirmButton = null;
  }
}
