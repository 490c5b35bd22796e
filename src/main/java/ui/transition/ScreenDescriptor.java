package ui.transition;

import androidx.transition.Transition;

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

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
    private final Function0<PaymentFragment2> screenProvider;

    /**
     * Current transition.
     */
    private final Transition transition;

    /**
     * Function, which selects the transition by the screen.
     */
    private final Function1<Class<? extends PaymentFragment2>, Transition> transitionSelector;

    /**
     * The casts drop the wildcards so the getters can return fixed types. The selector needs a
     * detour through raw Function1 because the two parameterized types are not directly convertible.
     */
    public ScreenDescriptor(Class<? extends PaymentFragment2> screenClass,
                            Function0<? extends PaymentFragment2> screenProvider,
                            Transition transition,
                            Function1<? super Class<? extends PaymentFragment2>, ? extends Transition> transitionSelector) {
        this.screenClass = screenClass;
        this.screenProvider = (Function0<PaymentFragment2>) screenProvider;
        this.transition = transition;
        this.transitionSelector = (Function1<Class<? extends PaymentFragment2>, Transition>) (Function1) transitionSelector;
    }

    /**
     * This transition is fixed. The selector below instead picks a transition from a screen class.
     */
    public final Transition getTransition() {
        return transition;
    }

    public final Function1<Class<? extends PaymentFragment2>, Transition> getTransitionSelector() {
        return transitionSelector;
    }

    public final Function0<PaymentFragment2> getScreenProvider() {
        return screenProvider;
    }

    public final Class<? extends PaymentFragment2> getScreenClass() {
        return screenClass;
    }
}
