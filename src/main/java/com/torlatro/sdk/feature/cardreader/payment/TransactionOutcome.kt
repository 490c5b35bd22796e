package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.TransactionRequest

/** The result a finished payment hands back to its caller, from the reader's transaction record. */
fun outcomeOf(request: TransactionRequest): Transaction.ResultPayload = TransactionResultPayloadImpl(
    timestamp = request.timestamp,
    sequenceNumber = null,
    transactionId = request.key,
    merchantId = request.owner,
    terminalId = request.terminalId,
    currency = request.currencyCode,
    status = request.mode,
    authCode = request.authCode,
    cardType = request.source,
    maskedPan = request.cardId,
    receiptUrl = request.receipt,
    message = request.description,
    amount = request.total,
    entryMode = 0,
    label = request.label,
    aid = null,
    statusCode = null,
    errorCode = null,
    reference = request.reference,
    signature = request.signature,
    token = null,
)
