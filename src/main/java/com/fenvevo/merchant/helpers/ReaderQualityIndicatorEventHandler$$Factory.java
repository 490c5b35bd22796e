/*
 * Toothpick factory that returns a fresh ReaderQualityIndicatorEventHandler on every call through
 * its no-argument constructor. It declares no scope or singleton annotation, so no instance is
 * kept or shared.
 */
package com.fenvevo.merchant.helpers;

import toothpick.Factory;

import toothpick.Scope;

public final class ReaderQualityIndicatorEventHandler$$Factory implements Factory<ReaderQualityIndicatorEventHandler> {
    @Override public boolean hasScopeAnnotation() { return false; }
    @Override public boolean hasProvidesSingletonInScopeAnnotation() { return false; }

    @Override public ReaderQualityIndicatorEventHandler createInstance(Scope scope) {
        return new ReaderQualityIndicatorEventHandler();
    }
    @Override public Scope getTargetScope(Scope scope) { return scope; }

}
