package ui.transition;

import android.content.Context;

import androidx.transition.Transition;

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2;
import kotlin.Pair;
import app.payment3.CardReaderPayment;
import kotlin.jvm.functions.Function0;

/**
 * Maps payment event states to screens and supplies the transitions between screen classes.
 */
public interface ScreenTransitionProvider {
	/**
	 * Creates the screen entry for the given payment event state.
	 *
	 * @param context - App context.
	 *
	 * @return Pair of the screen class and its provider function.
	 */
	public Pair<Class<? extends PaymentFragment2>, Function0<PaymentFragment2>> createScreenRegistry(Context context, CardReaderPayment.PaymentEventState paymentEventState);

	/**
	 * Transition used when moving from one screen class to the next.
	 */
	public Transition createForwardTransition(Context context, Class<? extends PaymentFragment2> from, Class<? extends PaymentFragment2> to);

	/**
	 * Transition used when moving back from one screen class to an earlier one.
	 */
	public Transition createBackwardTransition(Context context, Class<? extends PaymentFragment2> from, Class<? extends PaymentFragment2> to);
}
