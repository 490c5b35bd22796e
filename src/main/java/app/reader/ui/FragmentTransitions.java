/*
 * Prepares a fragment transaction for moving to toFragment but does not add, replace or commit it,
 * which is left to the caller. When there is an outgoing fragment, fragments that implement
 * SharedElementFragment are told of the move and their names become shared elements. A
 * caller-supplied function then picks the transition from the pair of fragment classes.
 */
package app.reader.ui;

import android.content.Context;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.jvm.functions.Function2;

public final class FragmentTransitions {
    public static final FragmentTransaction buildTransaction(FragmentManager fragmentManager, final Context ctx, Fragment fromFragment, final Fragment toFragment, Function2<? super Class<? extends Fragment>, ? super Class<? extends Fragment>, Integer> fragmentTransition) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fromFragment != null) {
            // The outgoing fragment is told of the move immediately, before any commit, and
            // receives the incoming fragment's class.
            if (fromFragment instanceof SharedElementFragment) {
                ((SharedElementFragment)fromFragment).onTransitionIn(toFragment.getClass());
                // Placeholder views carry the shared element names into the transaction
                for (String string : ((SharedElementFragment)fromFragment).getSharedElementNames()) {
                    // Each name gets a fresh detached View that only carries that name, so the
                    // incoming fragment must use matching transition names.
                    View view = new View(ctx);
                    ViewCompat.setTransitionName(view, string);
                    fragmentTransaction.addSharedElement(view, string);
                }
            }
            if (toFragment instanceof SharedElementFragment) {
                // runOnCommit holds back the incoming fragment's hook until commit, and it also
                // forbids addToBackStack on this transaction, so a later call to it throws.
                fragmentTransaction.runOnCommit(new Runnable(){

                    @Override
                    public final void run() {
                        ((SharedElementFragment)toFragment).onTransitionOut(fromFragment.getClass());
                    }
                });
            }
            // A result of 0 leaves the transition unset, so a function returning 0 for a pair
            // applies no transition animation.
            int n = fragmentTransition.invoke(fromFragment.getClass(), toFragment.getClass()).intValue();
            if (n != 0) {
                fragmentTransaction.setTransition(n);
            }
        } else {
            // With no outgoing fragment a fixed transition is used, and neither hook nor the
            // caller's function runs.
            fragmentTransaction.setTransition(8194);
        }
        // The overlap flags and reordering below are applied on both paths.
        toFragment.setAllowEnterTransitionOverlap(false);
        toFragment.setAllowReturnTransitionOverlap(false);
        fragmentTransaction.setReorderingAllowed(true);
        return fragmentTransaction;
    }
}
