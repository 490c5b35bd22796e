package ui.transition;

import androidx.transition.Transition;

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2;

import app.functions.a_2;
import app.functions.l_2;

/**
 * A class that describes the screen.
 *
 *
 * @param transition - Transition.
 * @param screenProvider - a provider for the screen.
 *
 */
public final class ScreenDescriptor {

    /**
     * The screen class is kept next to the provider, so the screen can be identified without
     * creating it.
     */
    private final Class<? extends PaymentFragment2> screenClass;

    /**
     * Function which creates a provider screen.
     */
    private final a_2<PaymentFragment2> screenProvider;

    /**
     * Current transition.
     */
    private final Transition transition;

    /**
     * Function, which selects the transition by the screen.
     */
    private final l_2<Class<? extends PaymentFragment2>, Transition> transitionSelector;

    /**
     * The casts drop the wildcards so the getters can return fixed types. The selector needs a
     * detour through raw l_2 because the two parameterized types are not directly convertible.
     */
    public ScreenDescriptor(Class<? extends PaymentFragment2> screenClass,
                            a_2<? extends PaymentFragment2> screenProvider,
                            Transition transition,
                            l_2<? super Class<? extends PaymentFragment2>, ? extends Transition> transitionSelector) {
        this.screenClass = screenClass;
        this.screenProvider = (a_2<PaymentFragment2>) screenProvider;
        this.transition = transition;
        this.transitionSelector = (l_2<Class<? extends PaymentFragment2>, Transition>) (l_2) transitionSelector;
    }

    /**
     * This transition is fixed. The selector below instead picks a transition from a screen class.
     */
    public final Transition getTransition() {
        return transition;
    }

    public final l_2<Class<? extends PaymentFragment2>, Transition> getTransitionSelector() {
        return transitionSelector;
    }

    public final a_2<PaymentFragment2> getScreenProvider() {
        return screenProvider;
    }

    public final Class<? extends PaymentFragment2> getScreenClass() {
        return screenClass;
    }
}
