package app.cardreader.ui

import card.reader.ContrastOption
import card.reader.ContrastTheme
import cardreader.feature.ViewIds

/** What the contrast mode screen offers: the high-contrast themes in the order shown, and their containers. */
internal object ContrastModeOptions {
    fun supportedContrastThemes(): List<ContrastOption> = ContrastTheme.values().toList()

    fun optionContainerIds(): List<Int> =
        listOf(ViewIds.contrastOption1, ViewIds.contrastOption2, ViewIds.contrastOption3, ViewIds.contrastOption4)
}
