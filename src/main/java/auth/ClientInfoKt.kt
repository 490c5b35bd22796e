package auth

import app.sdk.info.AppInfo
import com.zalsavel.android.auth.dto.ClientInfo

/** The app as the account servers see it. */
internal fun AppInfo.toClientInfo() = ClientInfo(appId, appVersion(), sdkVersion(), locale())
