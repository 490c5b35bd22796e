/*
 * Defines the contract each SDK feature implements. A feature is set up with a service container
 * and initialised with the host's services. For a given Action it then supplies the prerequisites
 * to check and the screen to show, with start and stop hooks alongside.
 */
package com.torlatro.sdk.features

import analytics.dispatch.EventTracker2
import android.content.Context
import androidx.fragment.app.Fragment
import app.sdk.info.AppInfo
import auth.AuthClientFactory
import auth.ServiceUrlsSource
import auth.UserConfigStore
import com.torlatro.sdk.core.permission.Prerequisite
import context.factory.Keys
import lifecycle.ServiceContainer
import com.torlatro.sdk.core.os.LocationInfo
import config.InitConfig

/**
 * TorlatroViewModel looks a feature up by action.featureId and asks it for requirements and a
 * screen.
 */
interface FeatureConf {
    val ID: String

    fun setup(lifecycle: ServiceContainer)

    /**
     * preview is the only parameter with a default, and the parameters after it have none, so a
     * caller that omits preview must pass featureFlags and binding by name.
     */
    fun internalInit(
        context: Context,
        serviceUrls: ServiceUrlsSource,
        userConfig: UserConfigStore,
        authClientFactory: AuthClientFactory,
        locationProvider: LocationInfo,
        eventTracker: EventTracker2,
        appInfo: AppInfo,
        sandbox: Boolean,
        preview: Boolean = false,
        featureFlags: InitConfig,
        binding: Keys.Binding,
    )

    fun screen(action: Action): Fragment

    fun requirements(action: Action): List<Prerequisite>

    fun stop()

    fun start()
}
