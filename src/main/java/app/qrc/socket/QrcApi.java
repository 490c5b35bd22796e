/*
 * Declares the asynchronous calls to the QR payment backend: creating and deleting a payment,
 * self-onboarding, and a GET and a POST against caller-supplied URLs. Each method returns nothing
 * and delivers its outcome to a callback as a Result holding either the mapped response or a
 * Throwable.
 */
package app.qrc.socket;

import com.zalsavel.android.core.data.result.Result;
import com.torlatro.sdk.feature.qrc.model.QrcCheckout;
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates;

import java.util.Currency;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public interface QrcApi {
    /**
     * INSTANCE refers to a holder with no fields or methods, so it carries no state and provides
     * no behavior.
     */
    public static final QrcApiHolder INSTANCE = QrcApiHolder.INSTANCE;

    public void createPayment(QrcCheckout qrcCheckout, QrcCoordinates qrcCoordinates, Currency currency, Function1<? super Result<? extends SessionResult, ? extends Throwable>, Unit> callback);

    public void fetchUrl(String url, Function1<? super Result<? extends CancelResult, ? extends Throwable>, Unit> callback);

    public void postUrl(String url, Function1<? super Result<? extends RetrieveResult, ? extends Throwable>, Unit> callback);

    public void deletePayment(String sessionId, Function1<? super Result<? extends SessionStatusResult, ? extends Throwable>, Unit> callback);

    public void onboardSelf(QrcCoordinates qrcCoordinates, Function1<? super Result<? extends CreateResult, ? extends Throwable>, Unit> callback);

    static final class QrcApiHolder {
        static final QrcApiHolder INSTANCE = new QrcApiHolder();

        private QrcApiHolder() {
        }
    }
}
