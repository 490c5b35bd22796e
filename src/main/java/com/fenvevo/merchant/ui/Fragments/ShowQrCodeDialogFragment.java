package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment, plus a listener interface with one callback for its dismissal.
 */
public class ShowQrCodeDialogFragment extends DialogFragment {
  public interface ShowQrCodeDialogListener {
    void onShowQrCodeDialogDismissed();
  }

  public static ShowQrCodeDialogFragment newInstance(String data) {
    return null;
  }
}
