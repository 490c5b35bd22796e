package com.torlatro.sdk.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.cyridor.dispatch.x.R
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import errors.FeatureNotFoundException
import navigation.ZettleContract
import requirements.RequirementsFragment

/**
 * The SDK's screen host: ActionUtils opens it with an Action under "TorlatroSDKActivity::Action".
 * It shows the feature's requirements, then the feature's screen for the action, and returns the
 * result under "TorlatroSDKActivity::Result".
 */
class TorlatroActivity : AppCompatActivity() {

    internal lateinit var viewModel: TorlatroViewModel

    val contract: ZettleContract get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, TorlatroViewModel.Factory(intent))[TorlatroViewModel::class.java]
        setContentView(FrameLayout(this).apply { id = R.id.torlatro_container })
        // Left before a screen gives its result (backed out, closed): the caller gets an empty result, as its result handler reads one.
        setResult(Activity.RESULT_CANCELED, Intent())
        try {
            viewModel.feature
        } catch (e: FeatureNotFoundException) {
            viewModel.reportFailure(TorlatroSDKFailureReason.FeatureNotFound)
            viewModel.finish(null)
        }
        if (viewModel.resolvePortraitLock(false)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        supportFragmentManager.setFragmentResultListener(RequirementsFragment.RESULT_TAG, this) { _, bundle ->
            if (bundle.getInt(RequirementsFragment.RESULT_EXTRA_CODE) == RequirementsFragment.RESULT_EXTRA_CODE_OK) {
                viewModel.loadScreen()
            } else {
                viewModel.reportFailure(TorlatroSDKFailureReason.RequirementsNotMet)
                viewModel.finish(null)
            }
        }
        viewModel.requirementsState.observe(this) { event ->
            event?.consume()?.let {
                supportFragmentManager.beginTransaction().replace(R.id.torlatro_container, it).commit()
            }
        }
        viewModel.finished.observe(this) { finished ->
            if (finished && !isFinishing) {
                val result = viewModel.result.value
                val code = if (result is TorlatroResult.Cancelled) Activity.RESULT_CANCELED else Activity.RESULT_OK
                setResult(code, Intent().putExtra("TorlatroSDKActivity::Result", result))
                finish()
            }
        }
        if (savedInstanceState == null && viewModel.finished.value != true) {
            viewModel.loadRequirements()
        }
    }
}
