/*
 * Maps a payment amount to a ReaderState using the session's user currency and the per-currency
 * transaction limits for this checker's payment type. Each missing piece of data returns its own
 * fixed state before any comparison. Only an entry with a positive minimum and a positive maximum
 * reaches the range check.
 */
package app.payment;

import app.user.SessionInfo;
import com.torlatro.android.entities.CurrencyId;
import com.torlatro.android.entities.PaymentType;
import com.torlatro.android.entities.TransactionConfig;
import com.torlatro.android.entities.TransactionConfigEntry;
import com.torlatro.android.entities.UserInfo;

import java.util.Map;

public final class AmountLimitChecker implements ReaderStateSource {

    public final PaymentType paymentType;
    public final SessionInfo configSource;

    public AmountLimitChecker(PaymentType paymentType, SessionInfo configSource) {
        this.paymentType = paymentType;
        this.configSource = configSource;
    }

    @Override
    public ReaderState stateFor(long amount) {
        // Missing user info or currency yields ConnectedState, and the transaction config is never
        // fetched.
        UserInfo userInfo = configSource.getUserInfo();
        if (userInfo == null)
            return ReaderState.ConnectedState.INSTANCE;
        CurrencyId currency = userInfo.getCurrency();
        if (currency == null)
            return ReaderState.ConnectedState.INSTANCE;
        // A missing config, a missing per-currency map and a missing entry for this currency all
        // yield ScanningState.
        TransactionConfig transactionConfig = configSource.getTransactionConfig();
        if (transactionConfig == null)
            return ReaderState.ScanningState.INSTANCE;
        Map<CurrencyId, Map<String, TransactionConfigEntry>> currencies = transactionConfig.getConfigByCurrency();
        if (currencies == null)
            return ReaderState.ScanningState.INSTANCE;
        Map<String, TransactionConfigEntry> config = currencies.get(currency);
        if (config == null)
            return ReaderState.ScanningState.INSTANCE;
        // Entries are looked up by the key AppPaths.toConfigKey builds from the payment type, and
        // no entry yields PairingState.
        TransactionConfigEntry entry = config.get(AppPaths.toConfigKey(paymentType));
        if (entry == null)
            return ReaderState.PairingState.INSTANCE;
        Long minTransactionAmount = entry.getMinTransactionAmount();
        // Non-positive limits count as missing
        if (minTransactionAmount == null || minTransactionAmount <= 0L)
            return ReaderState.ClosedState.INSTANCE;
        long minLimit = minTransactionAmount;
        // With a valid minimum but no positive maximum, ReadyState is returned without comparing
        // the amount.
        Long maxTransactionAmount = entry.getMaxTransactionAmount();
        if (maxTransactionAmount == null || maxTransactionAmount <= 0L)
            return ReaderState.ReadyState.INSTANCE;
        long maxLimit = maxTransactionAmount;
        // Both bounds are inclusive: with min 100 and max 5000, an amount of 50 gives
        // TimeoutState(100), 6000 gives ResetDelayState(5000), and 100 or 5000 give IdleState.
        if (amount < minLimit)
            return new ReaderState.TimeoutState(minLimit);
        if (amount > maxLimit)
            return new ReaderState.ResetDelayState(maxLimit);
        return ReaderState.IdleState.INSTANCE;
    }
}
