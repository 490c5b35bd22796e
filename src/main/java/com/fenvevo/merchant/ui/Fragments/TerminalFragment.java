package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;

/**
 * Defines OnEnterListener, which receives an entered BigDecimal amount, an integer tip rate and a
 * generated QR string, or a cancellation.
 */
public class TerminalFragment extends Fragment {
  public interface OnEnterListener {
    void onEnter(final BigDecimal amount, final int enteredTipRate, final String generatedQr);

    void onCancel();
  }

  public void setOnEnterListener(OnEnterListener listener) {
    return;
  }
}
