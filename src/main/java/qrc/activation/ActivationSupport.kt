package qrc.activation

import androidx.annotation.StringRes
import illustration.IllustrationImage

/** One step of how activating QR payments works. */
class ActivationStep(@StringRes val text: Int, val image: IllustrationImage)

/** The steps an activation sheet explains. */
class ActivationPresenter(val steps: List<ActivationStep>)

/** An entry of an activation sheet's list. */
class ActivationLink(@StringRes val label: Int, val image: IllustrationImage)

class ActivationLinks(val links: List<ActivationLink>)

/** The web pages an activation screen links to. */
interface LinkProvider {
    fun urls(): Map<InfoLink, String>
}
