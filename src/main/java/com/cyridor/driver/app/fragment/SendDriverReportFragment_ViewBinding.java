/*
 * Binds the driver report screen's email field, remember checkbox, time-period spinner and send
 * button into the fragment's fields, looking each one up by id in the given root view. unbind
 * nulls the same four fields and can run only once per binding object.
 */
package com.cyridor.driver.app.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cyridor.dispatch.x.R;

public class SendDriverReportFragment_ViewBinding implements Unbinder {
  private SendDriverReportFragment target;

  public SendDriverReportFragment_ViewBinding(SendDriverReportFragment target, View source) {
    this.target = target;

    // A view that is missing or of another type makes this throw at binding time, naming the
    // field, instead of failing later.
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.fragment_driver_report_edit_text_email, "field 'emailEditText'", EditText.class);
    target.rememberCheckBox = Utils.findRequiredViewAsType(source, R.id.fragment_driver_report_check_box_remember_email, "field 'rememberCheckBox'", CheckBox.class);
    target.timePeriodSpinner = Utils.findRequiredViewAsType(source, R.id.fragment_driver_report_spinner_time_period, "field 'timePeriodSpinner'", Spinner.class);
    target.sendReportButton = Utils.findRequiredViewAsType(source, R.id.fragment_driver_report_button_send_report, "field 'sendReportButton'", Button.class);
  }

  @Override
  public void unbind() {
    SendDriverReportFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first lets a second unbind reach the exception above.
    this.target = null;

    target.emailEditText = null;
    target.rememberCheckBox = null;
    target.timePeriodSpinner = null;
    target.sendReportButton = null;
  }
}
