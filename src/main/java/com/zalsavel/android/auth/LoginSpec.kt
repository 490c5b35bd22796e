package com.zalsavel.android.auth

/** A sign-in request that TorlatroAuth.login runs. */
interface LoginSpec
