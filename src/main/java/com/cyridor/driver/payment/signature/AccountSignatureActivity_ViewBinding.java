/*
 * Connects each @BindView field of AccountSignatureActivity to its view in the given layout and
 * later clears them. The constructor looks up every field by its R.id and fails if one is missing
 * or of the wrong type. unbind then nulls them and may run only once.
 */
package com.cyridor.driver.payment.signature;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.cyridor.dispatch.x.R;

import butterknife.internal.Utils;

public class AccountSignatureActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the bindings as cleared.
   */
  private AccountSignatureActivity target;

  public AccountSignatureActivity_ViewBinding(AccountSignatureActivity target, View source) {
    this.target = target;

    // The field description passed with each lookup is used in the error when the view is missing
    // or has another type.
    target.signaturePad = Utils.findRequiredViewAsType(source, R.id.signaturePad, "field 'signaturePad'", SignaturePad.class);
    target.signatureImage = Utils.findRequiredViewAsType(source, R.id.signatureImage, "field 'signatureImage'", ImageView.class);
    target.backButton = Utils.findRequiredViewAsType(source, R.id.backButton, "field 'backButton'", Button.class);
    target.clearButton = Utils.findRequiredViewAsType(source, R.id.clearButton, "field 'clearButton'", Button.class);
    target.uploadProgressBar = Utils.findRequiredViewAsType(source, R.id.uploadProgressBar, "field 'uploadProgressBar'", ProgressBar.class);
    target.approveButton = Utils.findRequiredViewAsType(source, R.id.approveButton, "field 'approveButton'", Button.class);
    target.confirmButton = Utils.findRequiredViewAsType(source, R.id.confirmButton, "field 'confirmButton'", Button.class);
    target.accountText = Utils.findRequiredViewAsType(source, R.id.accountText, "field 'accountText'", TextView.class);
    target.accountProgressBar = Utils.findRequiredViewAsType(source, R.id.accountProgressBar, "field 'accountProgressBar'", ProgressBar.class);
    target.amountText = Utils.findRequiredViewAsType(source, R.id.amountText, "field 'amountText'", TextView.class);
    target.signeeEditText = Utils.findRequiredViewAsType(source, R.id.signeeEditText, "field 'signeeEditText'", EditText.class);
  }

  @Override
  public void unbind() {
    final AccountSignatureActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the activity no longer holds references to any of these views.
    target.signaturePad = null;
    target.signatureImage = null;
    target.backButton = null;
    target.clearButton = null;
    target.uploadProgressBar = null;
    target.approveButton = null;
    target.confirmButton = null;
    target.accountText = null;
    target.accountProgressBar = null;
    target.amountText = null;
    target.signeeEditText = null;
  }
}
