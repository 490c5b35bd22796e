/*
 * Keeps the driver's bank account status and transaction list, fetches each from the server on
 * demand, and tells observers when either state changes. Each refresh method first sets a
 * REFRESHING state; its asynchronous callback then parses the JSON response into model objects and
 * settles on AVAILABLE or UNAVAILABLE. Every state setter fires an UpdateType notification, so
 * observers re-read the data through the getters. The manager registers as a session listener when
 * constructed, and session event 2 clears the cached data through reset.
 */
package app.jobs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.cobanking.AccountTransaction;
import com.cyridor.common.data.cobanking.DispatchAccountStatus;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import json.JsonArray2;
import json.JsonObject2;
import net.ResponseCallback;
import observable.ObservableBase;
import server.api.UserApi;

public class BankAccountManager
        extends ObservableBase<BankAccountManager.UpdateType>
        implements SessionManager.StateListener {
    /**
     * UNAVAILABLE covers both a failed request and a response with no transactions, so observers
     * cannot tell the two apart from the state alone.
     */
    public enum TransactionsState {
        TRANSACTIONS_REFRESHING,
        TRANSACTIONS_AVAILABLE,
        TRANSACTIONS_UNAVAILABLE
    }

    public enum BankAccountState {
        BANK_ACCOUNT_REFRESHING,
        BANK_ACCOUNT_AVAILABLE,
        BANK_ACCOUNT_UNAVAILABLE
    }
    public enum UpdateType {
        BANK_ACCOUNT_STATUS_UPDATE,
        TRANSACTIONS_STATUS_UPDATE
    }

    /**
     * Both states start as UNAVAILABLE and stay so until a refresh succeeds.
     */
    private BankAccountState bankAccountState = BankAccountState.BANK_ACCOUNT_UNAVAILABLE;
    private TransactionsState transactionsState = TransactionsState.TRANSACTIONS_UNAVAILABLE;

    private UserApi client;
    private DriverApp driverApp;

    private DispatchAccountStatus accountStatus;
    /**
     * This one list object is cleared, filled and sorted in place and never replaced, so anyone
     * holding it sees each refresh.
     */
    private List<AccountTransaction> transactions = new ArrayList<>();

    public BankAccountManager(DriverApp driverApp) {
        this.driverApp = driverApp;
        this.client = new UserApi(driverApp.getNetworkManager());
        // Registering here means session events reach this manager for as long as the session
        // manager keeps it.
        driverApp.getSessionManager().addListener(this);
    }

    @Override
    public void onStateChanged(int eventType, Object param) {
        // Only event 2 has an effect; event 1 and any other code are ignored.
        switch (eventType) {
            case 1:
                break;
            case 2:
                reset();
                break;
        }
    }

    /**
     * Clearing the status moves the account to UNAVAILABLE and notifies, but transactionsState is
     * left as it was and no TRANSACTIONS_STATUS_UPDATE is sent.
     */
    public void reset() {
        setAccountStatus(null);
        transactions.clear();
    }

    public DispatchAccountStatus getAccountStatus() {
        return this.accountStatus;
    }

    public BankAccountState getBankAccountState() {
        return bankAccountState;
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes the manager's
     * data.
     */
    public List<AccountTransaction> getTransactions() {
        return transactions;
    }

    public TransactionsState getTransactionsState() {
        return transactionsState;
    }

    public void refreshBankAccount() {
        setBankAccountState(BankAccountState.BANK_ACCOUNT_REFRESHING);
        client.getBankAccount(new ResponseCallback() {
            @Override
            public void onResponse(String command, Object param, JsonObject2 params) {
                try {
                    // A response without "account_status", or one that fails to parse, falls
                    // through to the unavailable path below.
                    if (params.has("account_status")) {
                        DispatchAccountStatus status =
                                CommonJSONMapper.get().readValue(params.get("account_status").toString(), DispatchAccountStatus.class);
                        setAccountStatus(status);
                        return;
                    }
                } catch (Exception e) {
                    util.ErrorLog.report(e);
                }
                // Clearing the status already sets UNAVAILABLE, so the next line notifies again
                // and observers get two BANK_ACCOUNT_STATUS_UPDATE events for one failed response.
                setAccountStatus(null);
                setBankAccountState(BankAccountState.BANK_ACCOUNT_UNAVAILABLE);
            }

            @Override
            public int onError(String command, Object param, int error) {
                // A request error changes only the state; a previously fetched accountStatus stays
                // readable through getAccountStatus.
                setBankAccountState(BankAccountState.BANK_ACCOUNT_UNAVAILABLE);
                return 0;
            }
        }, null);
    }

    public void refreshTransactions() {
        setTransactionsState(TransactionsState.TRANSACTIONS_REFRESHING);
        client.getBankAccountTransactions(new ResponseCallback() {
            @Override
            public void onResponse(String command, Object param, JsonObject2 params) {
                try {
                    // Cleared before parsing so entries from an earlier response never mix with
                    // the new one; a response without "transactions" leaves the list empty.
                    transactions.clear();
                    if (params.has("transactions")) {

                        JsonArray2 jsonArray =params.getJSONArray("transactions");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            AccountTransaction tx = CommonJSONMapper.get().readValue(jsonArray.get(i).toString(), AccountTransaction.class);
                            transactions.add(tx);
                        }
                        // Sorts oldest first by time; for times 300 and 100 the result is 100 then
                        // 300, and comparing explicitly rather than subtracting keeps large long
                        // values from overflowing the int result.
                        Collections.sort(transactions, new Comparator<AccountTransaction>() {
                            @Override
                            public int compare(AccountTransaction accountTransaction, AccountTransaction t1) {
                                long t0 = accountTransaction.time;
                                long t = t1.time;
                                return (t0 < t) ? -1 : ((t0 == t) ? 0 : 1);
                            }
                        });
                        // An empty array ends in UNAVAILABLE, the same state a failure gives.
                        if (transactions.size() > 0) {
                            setTransactionsState(TransactionsState.TRANSACTIONS_AVAILABLE);
                        } else {
                            setTransactionsState(TransactionsState.TRANSACTIONS_UNAVAILABLE);
                        }
                        return;
                    }
                } catch (Exception e) {
                    util.ErrorLog.report(e);
                }
                setTransactionsState(TransactionsState.TRANSACTIONS_UNAVAILABLE);
            }

            @Override
            public int onError(String command, Object param, int error) {
                // On a request error the list keeps whatever the last successful refresh stored.
                setTransactionsState(TransactionsState.TRANSACTIONS_UNAVAILABLE);
                return 0;
            }
        }, null);
    }

    /**
     * The null check picks the state, so passing null both clears the status and marks the account
     * unavailable.
     */
    public void setAccountStatus(DispatchAccountStatus bankAccount) {

        this.accountStatus = bankAccount;
        if (bankAccount != null) {
            setBankAccountState(BankAccountState.BANK_ACCOUNT_AVAILABLE);
        } else {
            setBankAccountState(BankAccountState.BANK_ACCOUNT_UNAVAILABLE);
        }
    }

    /**
     * Observers are notified on every call, even when the state does not change.
     */
    public void setBankAccountState(BankAccountState bankAccountState) {
        this.bankAccountState = bankAccountState;
        notifyUpdate(UpdateType.BANK_ACCOUNT_STATUS_UPDATE);
    }

    public void setTransactionsState(TransactionsState transactionsState) {
        this.transactionsState = transactionsState;
        notifyUpdate(UpdateType.TRANSACTIONS_STATUS_UPDATE);
    }
}
