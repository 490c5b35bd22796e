package com.zalsavel.android.auth.model

/**
 * The URLs a service is reached at; [current] is the one in use.
 */
class ServiceUrls(val current: ServiceUrl)

/** One URL of a service. */
class ServiceUrl(val baseUrl: String)
