/*
 * Converts payment values into string labels: PaymentError subtypes, account types, entry modes,
 * descriptor update errors and gratuity limit violations, plus a fixed list of six preset keys.
 * Each public getter hands off to a private helper or an inline instanceof chain. Every mapping
 * throws NoWhenBranchMatchedException for a value it does not list, so a new enum constant or
 * error subtype needs a matching branch here.
 */
package app.cardpayment;

import update.UpdateError;

import com.torlatro.sdk.feature.cardreader.payment.GratuityLimit;
import com.torlatro.sdk.feature.cardreader.payment.PaymentError;

import kotlin.NoWhenBranchMatchedException;

public final class PaymentLabelsKt {
    /**
     * The getter returns this same array instance on every call.
     */
    private static final String[] presets = {"preset_1", "preset_2", "preset_3",
                                               "preset_4", "preset_5", "preset_6"};

    public static final String[] getPresets() {
        return presets;
    }

    /**
     * The checks run from top to bottom and the first matching type wins, so a subtype listed
     * below its supertype would never be reached.
     */
    public static final String getPaymentErrorName(PaymentError error) {
        // The labels mostly drop the Error suffix, but BackendError, NetworkError and
        // GratuityError keep it, so callers can't derive a label from the class name.
        if (error instanceof PaymentError.InvalidArgumentsError) return "InvalidArguments";
        if (error instanceof PaymentError.ReaderDisconnectedError) return "ReaderDisconnected";
        if (error instanceof PaymentError.CantFetchDescriptorsError) return "CantFetchDescriptors";
        if (error instanceof PaymentError.NoCaptureGratuityCommandError) return "NoCaptureGratuityCommand";
        if (error instanceof PaymentError.GratuityTimeoutError) return "GratuityTimeout";
        if (error instanceof PaymentError.GratuityCanceledByReaderError) return "GratuityCanceledByReader";
        if (error instanceof PaymentError.NoInitTransactionCommandError) return "NoInitTransactionCommand";
        if (error instanceof PaymentError.InitializationFailedError) return "InitializationFailed";
        if (error instanceof PaymentError.EmptyResponseError) return "EmptyResponse";
        if (error instanceof PaymentError.BackendError) return "BackendError";
        if (error instanceof PaymentError.CanceledByBackendError) return "CanceledByBackend";
        if (error instanceof PaymentError.EmptyContextError) return "EmptyContext";
        if (error instanceof PaymentError.EmptyPayloadError) return "EmptyPayload";
        if (error instanceof PaymentError.UnsupportedConversationError) return "UnsupportedConversation";
        if (error instanceof PaymentError.NetworkError) return "NetworkError";
        if (error instanceof PaymentError.CanceledByUserError) return "CanceledByUser";
        if (error instanceof PaymentError.CanceledByReaderError) return "CanceledByReader";
        if (error instanceof PaymentError.SignatureTimeoutError) return "SignatureTimeout";
        if (error instanceof PaymentError.SignatureCanceledError) return "SignatureCanceled";
        if (error instanceof PaymentError.AboveMaximumError) return "AboveMaximum";
        if (error instanceof PaymentError.BelowMinimumError) return "BelowMinimum";
        if (error instanceof PaymentError.RequireBankVerificationError) return "RequireBankVerification";
        if (error instanceof PaymentError.EmptyConfigurationError) return "EmptyConfiguration";
        if (error instanceof PaymentError.EmptyMinimumAmountError) return "EmptyMinimumAmount";
        if (error instanceof PaymentError.PaymentMethodNotSupportedError) return "PaymentMethodNotSupported";
        if (error instanceof PaymentError.CurrencyNotSupportedError) return "CurrencyNotSupported";
        if (error instanceof PaymentError.AuthRequiredError) return "AuthRequired";
        if (error instanceof PaymentError.GratuityError) return "GratuityError";
        if (error instanceof PaymentError.OutdatedSoftwareError) return "OutdatedSoftware";
        if (error instanceof PaymentError.InstallmentsTimeoutError) return "InstalmentsTimeout";
        // Any error that matches none of the checks above, including null because instanceof is
        // false for null, ends up here.
        throw new NoWhenBranchMatchedException();
    }

    /**
     * The public getter keeps the signature stable while the private helper holds the mapping, and
     * the other getters below follow the same pattern.
     */
    public static final String getAccountTypeName(AccountType accountType) {
        return accountTypeName(accountType);
    }

    private static final String accountTypeName(AccountType accountType) {
        // The labels are lower case, unlike AccountType.toString; a null argument throws
        // NullPointerException when the switch runs.
        switch (accountType) {
            case Debit: return "debit";
            case Credit: return "credit";
            case Any: return "any";
            default: throw new NoWhenBranchMatchedException();
        }
    }

    public static final String getEntryModeName(EntryMode entryMode) {
        return entryModeName(entryMode);
    }

    private static final String entryModeName(EntryMode entryMode) {
        // The labels don't mirror the constant names: Chip maps to EMV and Contactless maps to
        // CONTACTLESS_EMV.
        switch (entryMode) {
            case Chip: return "EMV";
            case Magstripe: return "MAGSTRIPE";
            case Contactless: return "CONTACTLESS_EMV";
            default: throw new NoWhenBranchMatchedException();
        }
    }

    public static final String getDescriptorErrorName(UpdateError error) {
        return descriptorErrorName(error);
    }

    private static final String descriptorErrorName(UpdateError error) {
        // Only the nine listed UpdateError constants map to a label; any other constant hits the
        // default throw.
        switch (error) {
            case EmptyDescriptor: return "EmptyDescriptor";
            case EmptyResponse: return "EmptyResponse";
            case BackendError: return "BackendError";
            case EmptyContext: return "EmptyContext";
            case EmptyPayload: return "EmptyPayload";
            case EmptyCommands: return "EmptyCommands";
            case UnsupportedConversation: return "UnsupportedConversation";
            case NetworkError: return "NetworkError";
            case AuthRequired: return "AuthRequired";
            default: throw new NoWhenBranchMatchedException();
        }
    }

    public static final String getLimitViolationName(GratuityLimit limit) {
        return limitViolationName(limit);
    }

    private static final String limitViolationName(GratuityLimit limit) {
        // There are only two limit kinds: AmountTooLow becomes TooLow and AmountTooHigh becomes
        // TooHigh.
        if (limit instanceof GratuityLimit.AmountTooLow) return "TooLow";
        if (limit instanceof GratuityLimit.AmountTooHigh) return "TooHigh";
        throw new NoWhenBranchMatchedException();
    }
}
