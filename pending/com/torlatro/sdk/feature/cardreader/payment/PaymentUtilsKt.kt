package com.torlatro.sdk.feature.cardreader.payment

import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.*
import app.logging.Logger2

/**
 * Created once, on first access, and shared by every caller.
 */
val Logger2.Companion.transactionLogger: Logger2 by lazy { Logger2.create("Transaction") }

/**
 * Null before a reader is reserved and again once the transaction is completed or failed; every
 * state in between carries its reader. The when has no else branch, so a new State subtype will
 * not compile until it is placed in one group.
 */
val Transaction.State.reader: ReaderStateListener?
    get() = when (this) {
        is InitialState,
        is LoadingPaymentInfoState,
        is LoadingReadersState,
        is SelectReaderState,
        is NoReaderAvailableState,
        is BluetoothDisabledState,
        -> null
        is ReservingReaderState -> reader
        is WaitingReaderConnectedState -> reader
        is WaitingReaderTurnedOnState -> reader
        is ReaderUpdatingState -> reader
        is UpdateFailedState -> reader
        is ReaderRebootingState -> reader
        is WakingUpReaderState -> reader
        is SelectInstallmentState -> reader
        is SelectingInstallmentState -> reader
        is PreparingState -> reader
        is WaitingForGratuityState -> reader
        is GratuityNotSupportedState -> reader
        is CancelingGratuityState -> reader
        is SelectingGratuityState -> reader
        is WrongGratuityValueState -> reader
        is InitializingState -> reader
        is PresentCardState -> reader
        is CardPresentedState -> reader
        is PreparingAccessibilityConfigurationState -> reader
        is AccessibilityConfigurationState -> reader
        is AccessibilityModeState -> reader
        is CancelAccessibilityModeState -> reader
        is PaymentAppListState -> reader
        is SelectingPaymentAppState -> reader
        is PinEntranceState -> reader
        is WrongPinState -> reader
        is AuthorizingState -> reader
        is RequireSignatureState -> reader
        is UploadingSignatureState -> reader
        is RemoveCardState -> reader
        is CancelingState -> reader
        is ApprovedState -> reader
        is CompletedState,
        is FailedState,
        -> null
    }
