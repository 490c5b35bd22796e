package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.ServiceUrls

/**
 * The account servers: the OAuth server (authorize and token endpoints), the service lookup, and
 * the service URLs used when the lookup has none.
 */
class BackendEnvironment(
    val oauthUrl: String,
    val serviceLookupUrl: String,
    val fallbackUrls: Map<String, ServiceUrls> = emptyMap(),
)
