/*
 * Helpers for the transaction flow: a shared logger and a way to get the reader listener from any
 * Transaction.State.
 */
package com.torlatro.sdk.feature.cardreader.payment

import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.*
import app.logging.Logger2

/**
 * The lazy delegate creates one "Transaction" logger on first access, and every later read returns
 * that same instance.
 */
val Logger2.Companion.transactionLogger: Logger2 by lazy { Logger2.create("Transaction") }

/**
 * This when is an expression with no else, so it must cover every state; a new state will not
 * compile until it gets a branch here. States before reservation and the terminal Completed and
 * Failed states give null. Every state from ReservingReaderState through ApprovedState returns its
 * own listener through a smart cast.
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
        is ReservingReaderState -> listener
        is WaitingReaderConnectedState -> listener
        is WaitingReaderTurnedOnState -> listener
        is ReaderUpdatingState -> listener
        is UpdateFailedState -> listener
        is ReaderRebootingState -> listener
        is WakingUpReaderState -> listener
        is SelectInstallmentState -> listener
        is SelectingInstallmentState -> listener
        is PreparingState -> listener
        is WaitingForGratuityState -> listener
        is GratuityNotSupportedState -> listener
        is CancelingGratuityState -> listener
        is SelectingGratuityState -> listener
        is WrongGratuityValueState -> listener
        is InitializingState -> listener
        is PresentCardState -> listener
        is CardPresentedState -> listener
        is PreparingAccessibilityConfigurationState -> listener
        is AccessibilityConfigurationState -> listener
        is AccessibilityModeState -> listener
        is CancelAccessibilityModeState -> listener
        is PaymentAppListState -> listener
        is SelectingPaymentAppState -> listener
        is PinEntranceState -> listener
        is WrongPinState -> listener
        is AuthorizingState -> listener
        is RequireSignatureState -> listener
        is UploadingSignatureState -> listener
        is RemoveCardState -> listener
        is CancelingState -> listener
        is ApprovedState -> listener
        is CompletedState,
        is FailedState,
        -> null
    }
