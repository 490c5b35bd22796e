package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * A CheckoutFragment subclass, built through its static factory from a server-driven Screen, that
 * overrides getTitle.
 */
public class TippingFragment extends CheckoutFragment {
  public static TippingFragment newInstance(Screen screen) {
    return null;
  }

  @Override
  public String getTitle() {
    return null;
  }
}
