package sessions

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/** The app's start (DriverApp -> the card-reader feature) opens "AndroidKeyStore": installed before each test's application is created. */
class SessionsKeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = SessionsKeyStore.install()
}
