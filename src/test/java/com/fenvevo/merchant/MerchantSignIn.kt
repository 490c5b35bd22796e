package com.fenvevo.merchant

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenvevo.merchant.ui.Activities.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Signs the merchant in on the library's sign-in screen, as a merchant does; the screen once it finished or refused. */
fun signIn(username: String, password: String): LoginActivity {
    val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    screen.findViewById<EditText>(R.id.login_username).setText(username)
    screen.findViewById<EditText>(R.id.login_password).setText(password)
    screen.findViewById<View>(R.id.login_sign_in).performClick()
    val deadline = System.currentTimeMillis() + 10_000
    while (!screen.isFinishing && screen.findViewById<TextView>(R.id.login_status).text.isEmpty() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return screen
}
