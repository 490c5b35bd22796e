/*
 * Toothpick factory for GoogleLocationServicesManager. It pulls a SettingsClient and a
 * FusedLocationProviderClient from the scope it is given and passes both, in that order, to the
 * constructor. The target scope is the incoming one, and because no scope or singleton annotation
 * is declared, the scope is not asked to keep the created instance.
 */
package com.fenvevo.merchant.location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.SettingsClient;

import toothpick.Factory;
import toothpick.Scope;

public final class GoogleLocationServicesManager$$Factory implements Factory<com.fenvevo.merchant.location.GoogleLocationServicesManager> {
  @Override
  public com.fenvevo.merchant.location.GoogleLocationServicesManager createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    SettingsClient settingsClient = targetScope.getInstance(SettingsClient.class);
    FusedLocationProviderClient fusedLocationProviderClient = targetScope.getInstance(FusedLocationProviderClient.class);
    com.fenvevo.merchant.location.GoogleLocationServicesManager googleLocationServicesManager = new com.fenvevo.merchant.location.GoogleLocationServicesManager(settingsClient, fusedLocationProviderClient);
    return googleLocationServicesManager;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
