/*
 * Base for runtime exceptions that carry the Fragment involved along with their message.
 */
package app.fragment

import androidx.fragment.app.Fragment

abstract class FragmentViolation(val fragment: Fragment, violationMessage:String) : RuntimeException(violationMessage)
