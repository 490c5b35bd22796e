/*
 * Toothpick factory that builds an AndroidLocationManager by resolving an
 * android.location.LocationManager from the given scope and passing it to the constructor. It
 * resolves dependencies in the scope it is handed and declares no scope or singleton annotation,
 * so the instance is not bound to a particular scope.
 */
package com.fenvevo.merchant.location;

import toothpick.Factory;
import toothpick.Scope;

public final class AndroidLocationManager$$Factory implements Factory<com.fenvevo.merchant.location.AndroidLocationManager> {
  @Override
  public com.fenvevo.merchant.location.AndroidLocationManager createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    android.location.LocationManager locationManager = targetScope.getInstance(android.location.LocationManager.class);
    com.fenvevo.merchant.location.AndroidLocationManager androidLocationManager = new com.fenvevo.merchant.location.AndroidLocationManager(locationManager);
    return androidLocationManager;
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
