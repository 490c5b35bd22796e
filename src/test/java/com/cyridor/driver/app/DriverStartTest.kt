package com.cyridor.driver.app

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.screens.MainMenuFragment
import app.screens.NewFeaturesFragment
import app.screens.PermissionsFragment
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.MainActivity
import com.cyridor.driver.settings.ServerSettings
import driver2.signIn
import driver2.startMainActivity
import driver2.tapMenuItem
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.dispatch.DispatchServerStandIn
import java.io.FileOutputStream

/**
 * The start (D1) and the driver's sign-in (D2) on the sign-in screen, direct and through the auth server's node list: DriverApp
 * from the manifest, the dispatch server stand-in on localhost with the server setting pointed at it, MainActivity showing its
 * first screen, written to target/screen.png.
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

    /** MainActivity of a signed-out driver who granted the permissions and saw what's new: the front page. */
    private fun frontPage(): MainActivity = startMainActivity(app).get()

    private fun MainActivity.root() = supportFragmentManager.findFragmentByTag("ROOT")

    @Test
    fun signInOnTheScreenOpensTheMainMenuAndRememberMeRefillsTheFields() {
        val activity = frontPage()
        activity.signIn("Acme Taxi", "driver7", "secret", remember = true)
        waitFor { activity.root() is MainMenuFragment }
        assertTrue(server.requests.contains("/DispatchApp/user/devicelogin"))
        // D21: the session reports its position to the tracking receiver the login names.
        waitFor { synchronized(server) { server.locationReports.isNotEmpty() } }

        activity.tapMenuItem(R.string.Sign_out)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.root() is PermissionsFragment }
        assertEquals(2, app.sessionManager.sessionMode)
        activity.findViewById<View>(R.id.fragment_front_page_button_sign_in).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val typed = listOf(R.id.fragment_sign_in_edit_text_company, R.id.fragment_sign_in_edit_text_username, R.id.fragment_sign_in_edit_text_password)
            .map { activity.findViewById<EditText>(it).text.toString() }
        assertEquals(listOf("Acme Taxi", "driver7", "secret"), typed)
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndStaysSignedOut() {
        val activity = frontPage()
        activity.signIn("Acme Taxi", "driver7", "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast())
        assertEquals(2, app.sessionManager.sessionMode)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_sign_in_button_sign_in).visibility)
    }

    @Test
    fun companySignInGoesThroughTheAuthServerNodeList() {
        val settings = ServerSettings("http", server.host + ":" + server.port)
        ServerSettingsStore.saveSettings(app, settings)
        app.applyServerSettings(settings)
        val activity = frontPage()
        // An unknown company is refused by the auth server: the error shows and the sign-in button is back.
        activity.signIn("Nobody Cabs", "driver7", "secret")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.error_wrong_password), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_sign_in_button_sign_in).visibility)

        activity.signIn("Acme Taxi", "driver7", "secret")
        waitFor { activity.root() is MainMenuFragment }
        assertEquals(listOf("/AdminService/v1/auth/user", "/AdminService/v1/auth/user"), server.requests.filter { it.startsWith("/Admin") })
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
