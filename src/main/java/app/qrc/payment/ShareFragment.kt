/*
 * Info screen whose texts and link come from string resources and the shared view model. It keeps
 * the view model started only while its view exists, calling start when the view is created and
 * stop when it is destroyed.
 */
package app.qrc.payment

import qrc.activation.InfoLink
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import app.ui.feedback.InfoContent
import app.ui.feedback.InfoFragment
import services.R

class ShareFragment : InfoFragment()
{
    private val viewModel by activityViewModels<QrcPaymentViewModel>()

    /**
     * Built on the first read of infoContent, which needs the fragment attached for getString.
     * After that, the texts, link URL and link text stay fixed for this fragment instance.
     */
    private val stringsLazy = lazy {
        InfoContent(
            getString(R.string.qrc_share_generic_title),
            getString(R.string.qrc_share_generic_body),
            getString(R.string.qrc_amount),
            getString(R.string.qrc_status),
            getString(R.string.qrc_payid),
            viewModel.linkUrl(),
            viewModel.linkText())
    }

    override val infoContent: InfoContent
        get() = stringsLazy.value

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        viewModel.start()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        viewModel.stop()
    }

    override fun createLinkIntent(link: InfoLink) = viewModel.buildLinkIntent(link)
}
