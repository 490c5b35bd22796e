package com.zalsavel.android.auth.tasks

import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.core.data.result.Result

/** The result of a browser sign-in that finished after its caller had gone (the app was restarted). */
class RestoredAuthTaskResultInfo(val result: Result<AuthData, Throwable>)
