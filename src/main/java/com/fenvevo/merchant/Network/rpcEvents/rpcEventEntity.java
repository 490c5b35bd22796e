/*
 * Builds one kcEntity at construction through subclass factories, from the result or empty on
 * error; getSelf returns it.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.Models.kcEntity;

public abstract class rpcEventEntity<T extends kcEntity> extends rpcEvent {

    private final T mSelf;

    public rpcEventEntity(JsonObject2 resultObject) {
        super(resultObject);
        // The subclass factories run here, before subclass fields are initialised.
        mSelf = isError() ? newInstance() : newInstance(getResultObject());
    }

    abstract T newInstance();

    abstract T newInstance(Object parseParameter);

    public T getSelf() {
        return mSelf;
    }
}
