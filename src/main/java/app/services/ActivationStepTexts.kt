package app.services

import qrc.R

/** The middle steps every QR activation explains. */
object ActivationStepTexts {
    val stepTwoText = R.string.qrc_activation_step_two
    val stepThreeText = R.string.qrc_activation_step_three
}
