/*
 * Named illustration layers as Lottie key paths; the leading "**" matches a layer of that name at
 * any depth in the composition.
 */
package dorrira.attr

import com.airbnb.lottie.model.KeyPath

internal enum class IllustrationLayer(
    val keyPath: KeyPath
) {

    SHADOW_FILL(KeyPath("**", "Shadow Fill")),
    OUTLINE_STROKE(KeyPath("**", "Illustration Outline")),
    OUTLINE_STROKE2(KeyPath("**", "Illustration Outline 2")),
    OUTLINE_STROKE3(KeyPath("**", "Illustration Outline 3")),
    FILL(KeyPath("**", "Illustration Fill")),
    FILL2(KeyPath("**", "Illustration Fill 2")),
    FILL3(KeyPath("**", "Illustration Fill 3"))
}
