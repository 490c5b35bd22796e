/*
 * Toothpick factory that builds a PinPlusErrorFragment and fills its injected fields from the
 * given scope. The fragment carries no scope annotation, so getTargetScope returns the caller's
 * scope unchanged and each call creates a new instance.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;

import toothpick.Scope;

/** Factory class for {@link com.fenvevo.merchant.ui.Fragments.PinPlusErrorFragment} */
public final class PinPlusErrorFragment$$Factory implements Factory<PinPlusErrorFragment> {
  private MemberInjector<PinPlusErrorFragment> memberInjector = new PinPlusErrorFragment$$MemberInjector();

  @Override public PinPlusErrorFragment createInstance(Scope targetScope) {
    Scope scope = getTargetScope(targetScope);
    PinPlusErrorFragment fragment = new com.fenvevo.merchant.ui.Fragments.PinPlusErrorFragment();
    memberInjector.inject(fragment, scope);
    return fragment;
  }

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override public boolean hasScopeAnnotation() {
    return false;
  }
}
