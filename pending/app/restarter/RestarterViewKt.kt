/*
 * Stores the given owner, or null, in this view's tag under RestarterIds.ownerTag.
 */
package app.restarter

import android.view.View

fun View.setRestarter(owner: CompletionContent?) = setTag(RestarterIds.ownerTag, owner)
