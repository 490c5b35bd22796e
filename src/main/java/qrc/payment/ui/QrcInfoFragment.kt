/*
 * Shows the information screen with its localized labels and link handling, and reports the
 * creation and destruction of its view to the shared view model.
 */
package qrc.payment.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import app.ui.feedback.InfoContent
import app.ui.feedback.InfoFragment
import qrc.activation.InfoLink
import qrc.resources.R

class QrcInfoFragment : InfoFragment() {
    private val viewModel: QrcViewModel by activityViewModels()

    /**
     * Lazy because getString needs an attached context; the labels are built on the first read of
     * infoContent and reused after that.
     */
    private val labels: InfoContent by lazy {
        InfoContent(
            getString(R.string.qrc_info_title),
            getString(R.string.qrc_info_primary_action),
            getString(R.string.qrc_info_qrc_label),
            getString(R.string.qrc_info_confidential),
            getString(R.string.qrc_info_terms_label),
            getString(R.string.qrc_info_privacy_label),
            getString(R.string.qrc_info_mobile_label),
        )
    }

    override val infoContent: InfoContent
        get() = labels

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with onViewDestroyed in onDestroyView, so it runs once for each created view.
        viewModel.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.onViewDestroyed()
    }

    /**
     * Link intents come from the view model, and the result may be null.
     */
    override fun createLinkIntent(link: InfoLink): Intent? =
        viewModel.createLinkIntent(link)
}
