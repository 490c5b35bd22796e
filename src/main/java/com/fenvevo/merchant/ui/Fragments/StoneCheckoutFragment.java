package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * A CheckoutFragment subclass, built through its static factory from a server-driven Screen and a
 * FlowState, that overrides getTitle.
 */
public class StoneCheckoutFragment extends CheckoutFragment {
  public static StoneCheckoutFragment newInstance(Screen screen, FlowState flowState) {
    return null;
  }

  @Override
  public String getTitle() {
    return null;
  }
}
