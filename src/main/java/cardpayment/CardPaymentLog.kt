package cardpayment

import app.logging.Logger2

/** The card-payment SDK's logger (TransactionsManagerImpl traces its state changes on it). */
val Logger2.Companion.cardPayment: Logger2 by lazy { Logger2.create("CardPayment") }
