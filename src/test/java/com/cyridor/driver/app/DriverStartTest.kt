package com.cyridor.driver.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.screens.NewFeaturesFragment
import app.screens.PermissionsFragment
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.MainActivity
import com.cyridor.driver.settings.ServerSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.dispatch.DispatchServerStandIn
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start (D1) and a direct driver login (D2): DriverApp from the manifest, the dispatch server
 * stand-in on localhost with the server setting pointed at it, MainActivity showing its first
 * screen, written to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DriverStartTest {
    private lateinit var server: DispatchServerStandIn
    private lateinit var app: DriverApp

    @Before
    fun pointTheAppAtTheStandIn() {
        server = DispatchServerStandIn().addAccount("Acme Taxi", "driver7", "secret").addVehicle(12, "12", "Car 12").start()
        app = RuntimeEnvironment.getApplication() as DriverApp
        val settings = ServerSettings()
        settings.auth_server.use_auth_server = false
        settings.service_server.protocol = "http"
        settings.service_server.domain = server.host
        settings.service_server.port = server.port
        ServerSettingsStore.saveSettings(app, settings)
        app.applyServerSettings(settings)
    }

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun startShowsThePermissionsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.supportFragmentManager.findFragmentByTag("ROOT")
        assertTrue("root screen: $root", root is PermissionsFragment)
        // The first start shows what's new (D16) over it until the driver has seen it.
        val shown = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue("shown: $shown", shown is NewFeaturesFragment)

        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        FileOutputStream("target/screen.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun directLoginOpensASessionAndSignOutEndsIt() {
        app.authManager.login("Acme Taxi", "driver7", "secret", null)
        waitFor { app.sessionManager.hasSession() }
        assertEquals(1, app.sessionManager.sessionMode)
        assertTrue(server.requests.contains("/DispatchApp/user/devicelogin"))

        app.sessionManager.logout()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, app.sessionManager.sessionMode)
    }

    @Test
    fun wrongPasswordLeavesTheDriverSignedOut() {
        app.authManager.login("Acme Taxi", "driver7", "wrong", null)
        waitFor { server.requests.contains("/DispatchApp/user/devicelogin") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, app.sessionManager.sessionMode)
    }

    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not reached in time", condition())
    }
}
