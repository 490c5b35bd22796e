package app.ui.feedback

/**
 * The texts of an info screen: toolbar title, title, three numbered items, an optional description
 * and a footer whose links are InfoLink ids.
 */
class InfoContent(
    val toolbarTitle: String,
    val title: String,
    val itemOne: String,
    val itemTwo: String,
    val itemThree: String,
    val description: String?,
    val footer: String,
)
