/*
 * Toothpick factory that builds the activity with its no-argument constructor, then hands it to
 * the matching member injector to fill its injected fields. It declares no scope annotation and no
 * singleton, so every createInstance call makes a new instance using the scope it is given.
 */
package com.fenvevo.merchant.api;

import toothpick.Factory;
import toothpick.MemberInjector;

import toothpick.Scope;

public final class LoadSumUpPaymentSettingsActivity$$Factory implements Factory<LoadSumUpPaymentSettingsActivity> {
    private MemberInjector<LoadSumUpPaymentSettingsActivity> memberInjector;

    public LoadSumUpPaymentSettingsActivity$$Factory() {
        this.memberInjector = new LoadSumUpPaymentSettingsActivity$$MemberInjector();
    }

    @Override
    public boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override
    public boolean hasScopeAnnotation() {
        return false;
    }

    @Override
    public Scope getTargetScope(Scope scope) {
        return scope;
    }

    @Override
    public LoadSumUpPaymentSettingsActivity createInstance(Scope scope) {
        // The target scope is the caller's scope unchanged, as getTargetScope returns its
        // argument.
        Scope targetScope = getTargetScope(scope);
        LoadSumUpPaymentSettingsActivity loadSumUpPaymentSettingsActivity = new LoadSumUpPaymentSettingsActivity();
        this.memberInjector.inject(loadSumUpPaymentSettingsActivity, targetScope);
        return loadSumUpPaymentSettingsActivity;
    }
}
