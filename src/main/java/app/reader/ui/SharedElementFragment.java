/*
 * Lets a fragment take part in FragmentTransitions by naming its shared elements and, if it
 * chooses, reacting to the move through two hooks. The default hooks do nothing, so an implementer
 * only has to supply the names.
 */
package app.reader.ui;

import androidx.fragment.app.Fragment;

import java.util.Set;

public interface SharedElementFragment {
    Set<String> getSharedElementNames();

    /**
     * Called on the outgoing fragment before commit, with the incoming fragment's class.
     */
    default void onTransitionIn(Class<? extends Fragment> incomingFragment) {
        Defaults.defaultTransitionIn(this, incomingFragment);
    }

    /**
     * Called on the incoming fragment after commit, with the outgoing fragment's class.
     */
    default void onTransitionOut(Class<? extends Fragment> previousFragment) {
        Defaults.defaultTransitionOut(this, previousFragment);
    }

    public static final class Defaults {
        public static void defaultTransitionIn(SharedElementFragment fragment, Class<? extends Fragment> nextFragment) {
        }

        public static void defaultTransitionOut(SharedElementFragment fragment, Class<? extends Fragment> nextFragment) {
        }
    }
}
