/*
 * Fills the activity's user-model field from the given Toothpick scope; the factory calls this
 * right after construction.
 */
package com.fenvevo.merchant.api;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.MemberInjector;

import toothpick.Scope;

public final class LoadSumUpPaymentSettingsActivity$$MemberInjector implements MemberInjector<LoadSumUpPaymentSettingsActivity> {
    @Override
    public void inject(LoadSumUpPaymentSettingsActivity target, Scope scope) {
        target.mUserModel = (UserModel) scope.getInstance(UserModel.class);
    }
}
