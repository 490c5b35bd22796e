package com.fenvevo.merchant.jsonRpcUtilities;

import toothpick.Factory;
import toothpick.MemberInjector;

import toothpick.Scope;

import okhttp3.OkHttpClient;

/**
 * Builds a new JsonRpcHttpClient on each call. The scope's OkHttpClient goes to the constructor, and
 * fields are then filled by the member injector.
 */
public final class JsonRpcHttpClient$$Factory implements Factory<JsonRpcHttpClient> {
  private MemberInjector<JsonRpcHttpClient> memberInjector = new com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient$$MemberInjector();

  @Override public boolean hasScopeAnnotation() { return false; }
  @Override public boolean hasProvidesSingletonInScopeAnnotation() { return false; }

  @Override public JsonRpcHttpClient createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    OkHttpClient client = targetScope.getInstance(OkHttpClient.class);
    JsonRpcHttpClient jsonRpcHttpClient = new JsonRpcHttpClient(client);
    // Runs after construction, so mTracker is still null while the constructor executes.
    memberInjector.inject(jsonRpcHttpClient, targetScope);
    return jsonRpcHttpClient;
  }
  @Override public Scope getTargetScope(Scope scope) { return scope; }

}
