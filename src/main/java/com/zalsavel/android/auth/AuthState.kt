package com.zalsavel.android.auth

/** Where the account's sign-in stands; TorlatroAuth reports each change to its listeners. */
enum class AuthState { INITIALIZING, LOGGING_IN, LOGGED_IN, LOGGING_OUT, LOGGED_OUT }
