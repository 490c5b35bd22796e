/*
 * Toothpick member injector for PinPlusErrorFragment: it sets the fragment's package-visible
 * mUserModel field to the UserModel instance resolved from the scope.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.MemberInjector;

import toothpick.Scope;

/** Members injector for {@link com.fenvevo.merchant.ui.Fragments.PinPlusErrorFragment} */
public final class PinPlusErrorFragment$$MemberInjector implements MemberInjector<PinPlusErrorFragment> {

  @Override public void inject(PinPlusErrorFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
