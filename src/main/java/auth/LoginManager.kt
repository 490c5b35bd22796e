/*
 * Runs sign-in, logout and step-up verification on the injected dispatcher and reports each
 * outcome to callers as a Kotlin Result<Boolean>. The public entry points post work to the
 * dispatcher. loginDefault and elevate pick a toolbar colour, falling back to the theme
 * background, and pass it to the private login and verify helpers. Those helpers build a spec with
 * scopes from the authenticator and record start and success in analytics. elevate verifies
 * straight away when a session exists; otherwise it logs in first and chains verification onto a
 * successful login.
 */
package auth

import android.app.Activity
import android.content.res.TypedArray
import android.graphics.Color
import androidx.annotation.ColorInt
import app.diagnostics.Loggable
import app.diagnostics.logError
import com.zalsavel.android.auth.OAuthBrowserLoginSpec
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.map
import com.zalsavel.android.core.data.result.onErrorResume
import app.config.ResultAdapter
import app.http2.PaymentAction
import app.thread.Dispatcher

class LoginManager(
    private val authenticator: Authenticator,
    private val dispatcher: Dispatcher,
    private val analytics: AuthProgress
) : AuthenticatorTrigger, Loggable {
    /**
     * Login scopes always come from PaymentAction.Payment, whatever action is verified afterwards.
     */
    private fun buildLoginSpec(activity: Activity, toolbarColor: Int): OAuthBrowserLoginSpec =
        OAuthBrowserLoginSpec.builder()
            .setActivity(activity)
            .setToolbarColor(toolbarColor)
            .addScopes(*authenticator.getScopes(PaymentAction.Payment))
            .build()

    private fun verifyWithScopes(
        activity: Activity,
        paymentAction: PaymentAction,
        toolbarColor: Int,
        callback: ((Result<Boolean>) -> Unit)?
    ) {
        analytics.onVerifyStarted()

        VerifySpec.builder()
            .setActivity(activity)
            .setToolbarColor(toolbarColor)
            .addScopes(*authenticator.getScopes(paymentAction))
            .build().let { spec ->

                authenticator
                    .verify(spec) {
                        // A successful verify becomes success(true), and a library failure becomes
                        // a failed Result for the caller.
                        callback?.invoke(ResultAdapter.toKotlinResult(it
                            .map { true }
                        ))
                        // Success analytics run only after the callback returns, so a callback
                        // that throws skips them.
                        if (it is Success) analytics.onVerifySucceeded()
                    }
            }
    }

    private fun loginWithSpec(
        activity: Activity,
        toolbarColor: Int,
        callback: ((Result<Boolean>) -> Unit)?
    ) {
        analytics.onLoginStarted()
        val spec = buildLoginSpec(activity, toolbarColor)
        authenticator
            .login(spec) {
                callback?.invoke(ResultAdapter.toKotlinResult(it
                    .map { true }
                ))
                // Only the login path logs failures; verify failures reach the caller without
                // being logged.
                if (it is Failure) logError("login error", it.error)
                if (it is Success) analytics.onLoginSucceeded()
            }
    }

    @ColorInt
    private fun resolveThemeBackground(activity: Activity): Int {
        // A null theme leaves typedArray null, so the method returns white.
        val typedArray: TypedArray? = activity.theme?.obtainStyledAttributes(
            intArrayOf(
                android.R.attr.colorBackground
            )
        )
        // The attributes are recycled whether or not reading the color fails
        val color = try {
            // Index 0 is colorBackground, the only attribute requested; white is used when the
            // theme does not set it.
            typedArray?.getColor(0, Color.WHITE)
        } finally {
            typedArray?.recycle()
        }
        return color ?: Color.WHITE
    }

    override fun logout(force: Boolean, callback: ((Result<Boolean>) -> Unit)?) {
        dispatcher.execute {
            // onErrorResume turns a logout error into false, so callers see success(false) and
            // never a failed Result.
            val result = ResultAdapter.toKotlinResult(authenticator
                .logout()
                .map { true }
                .onErrorResume { false }
            )
            callback?.invoke(result)
        }
    }

    override fun loginDefault(
        activity: Activity,
        @ColorInt toolbarColor: Int?,
        callback: ((Result<Boolean>) -> Unit)?
    ) {
        dispatcher.execute {
            // A null toolbarColor falls back to the theme background, read on the dispatcher
            // thread.
            loginWithSpec(activity, toolbarColor ?: resolveThemeBackground(activity), callback)
        }
    }

    override fun elevate(
        activity: Activity,
        paymentAction: PaymentAction,
        callback: ((Result<Boolean>) -> Unit)?
    ) {
        dispatcher.execute {
            val toolbarColor = resolveThemeBackground(activity)
            // The login state is checked inside the dispatched block, so it reflects the state
            // when the task runs.
            if (authenticator.isLoggedIn) {
                verifyWithScopes(activity, paymentAction, toolbarColor, callback)
            } else loginWithSpec(activity, toolbarColor) {
                // Log in first; verify only once the login succeeded, otherwise report the failure
                if (it.isSuccess) {
                    // The success(true) from login is not forwarded; on success the caller gets
                    // only the verification result.
                    verifyWithScopes(activity, paymentAction, toolbarColor, callback)
                }
                if (it.exceptionOrNull() != null) callback?.invoke(it)
            }
        }
    }
}
