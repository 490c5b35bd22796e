package com.zalsavel.android.auth.model

/**
 * The URLs a service is reached at; [current] is the one in use.
 */
class ServiceUrls(val current: ServiceUrl) {
    companion object {
        /** The first URL is the one in use. */
        fun create(urls: List<ServiceUrl>) = ServiceUrls(urls.first())
    }
}

/** One URL of a service. */
class ServiceUrl(val baseUrl: String) {
    companion object {
        fun parse(url: String) = ServiceUrl(url)
    }
}
