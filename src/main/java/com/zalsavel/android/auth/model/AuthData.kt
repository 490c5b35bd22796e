package com.zalsavel.android.auth.model

/** What a finished sign-in or elevation hands back: the tokens now held. */
class AuthData(val tokens: OAuthTokens)
