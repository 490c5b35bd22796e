package com.zalsavel.android.auth.repository

/** Asks the user config repository to fetch from the server; force skips a cached config. */
class SyncAndCacheResult(val force: Boolean)
