package com.zalsavel.android.auth

/** The services the auth library registered, by their type, for lookup from other modules. */
object ServiceLocator {
    val services: MutableMap<Class<*>, MutableList<ServiceInfo<*>>> = mutableMapOf()
}

/** A registered service and when it was last handed out (0: not yet). */
class ServiceInfo<T>(var lastUsedTimestamp: Long, val service: T)
