package com.torlatro.sdk.feature.cardreader.payment

import app.logging.Logger2

/** The parent logger of every reader-transaction log (signature collection, validation, authorization). */
fun Logger2.Companion.getTransactionLogger(): Logger2 = create("ReaderTransaction")
