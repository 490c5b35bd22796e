/*
 * Toothpick factory that makes a new BluetoothHelper on every call, passing it the Context
 * resolved from the caller's own scope. With no scope or singleton annotation, nothing is cached.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;

import toothpick.Factory;

import toothpick.Scope;

public final class BluetoothHelper$$Factory implements Factory<BluetoothHelper> {
    @Override public boolean hasScopeAnnotation() { return false; }
    @Override public boolean hasProvidesSingletonInScopeAnnotation() { return false; }

    @Override public BluetoothHelper createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        Context context = targetScope.getInstance(Context.class);
        return new BluetoothHelper(context);
    }
    @Override public Scope getTargetScope(Scope scope) { return scope; }

}
