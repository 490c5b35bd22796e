package driver2

import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.screens.MainMenuFragment
import app.screens.PermissionsFragment
import com.cyridor.dispatch.activity.JobViewTabActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import com.cyridor.driver.app.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTabHost

/** MainActivity of a signed-in driver with the permissions granted: its root screen is the main menu. */
fun openMainMenu(app: DriverApp): MainActivity = mainMenu(app).get()

/** [openMainMenu]'s screen, as its controller moves it. */
fun mainMenu(app: DriverApp): ActivityController<MainActivity> {
    val activity = startMainActivity(app)
    check(activity.get().supportFragmentManager.findFragmentByTag("ROOT") is MainMenuFragment)
    return activity
}

/** MainActivity started where the driver granted the permissions and saw what's new: the front page, or the main menu once signed in. */
fun startMainActivity(app: DriverApp): ActivityController<MainActivity> {
    shadowOf(app).grantPermissions(*PermissionsFragment.REQUIRED_PERMISSIONS)
    app.zoneButtonManager.setSeen(true)
    android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Taps the main menu's button whose label is [label], scrolling the menu to it. */
fun MainActivity.tapMenuItem(label: Int) {
    val list = findViewById<RecyclerView>(R.id.fragment_main_menu_recycler_view_items)
    for (i in 0 until list.adapter!!.itemCount) {
        list.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idle()
        val item = list.findViewHolderForAdapterPosition(i)?.itemView ?: continue
        if (item.findViewById<TextView>(R.id.button_row_label)?.text == getString(label)) {
            item.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
    }
    throw AssertionError("no menu item " + getString(label))
}

/** Taps the shown view with [text] (or the row holding it). */
fun android.app.Activity.tap(text: String) {
    shadowOf(Looper.getMainLooper()).idle()
    fun find(v: android.view.View): android.view.View? = (v as? android.view.ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        ?: v.takeIf { it is TextView && it.text.toString() == text && it.isShown }
    var view = find(window.decorView) ?: throw AssertionError("no \"$text\" shown")
    while (!view.hasOnClickListeners()) view = view.parent as android.view.View
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The main menu's Job view opens the job view tabs; [tab] is then started from its tab's intent (Robolectric's tab host starts none). */
fun <T : android.app.Activity> DriverApp.openJobViewTab(tab: Class<T>): T {
    val menu = openMainMenu(this)
    menu.tapMenuItem(R.string.Job_view)
    val host = Shadow.extract<ShadowTabHost>(Robolectric.buildActivity(JobViewTabActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get().tabHost)
    val intent = JobViewTabActivity.JobTab.values().mapNotNull { host.getSpecByTag(it.name) }
        .map { Shadow.extract<ShadowTabHost.ShadowTabSpec>(it).contentAsIntent }.single { it.component!!.className == tab.name }
    return Robolectric.buildActivity(tab, intent).setup().get()
}

/**
 * D2 from the front page (or the sign-in screen after a failed try): opens the sign-in screen, types the company, user and
 * password into its fields, sets remember me and taps Sign in.
 */
fun MainActivity.signIn(company: String, user: String, password: String, remember: Boolean = false) {
    findViewById<android.view.View>(R.id.fragment_front_page_button_sign_in)?.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    findViewById<EditText>(R.id.fragment_sign_in_edit_text_company).setText(company)
    findViewById<EditText>(R.id.fragment_sign_in_edit_text_username).setText(user)
    findViewById<EditText>(R.id.fragment_sign_in_edit_text_password).setText(password)
    findViewById<CheckBox>(R.id.fragment_sign_in_check_box_remember_me).isChecked = remember
    findViewById<android.view.View>(R.id.fragment_sign_in_button_sign_in).performClick()
}
