package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.TransactionRequest
import app.sdk.info.BluetoothConfig

/**
 * The result a finished payment hands back to its caller, from the reader's transaction record
 * (its fields as TransactionSamples fills them: the charged amount, the card's AID, brand, masked
 * number and label, the authorization code and the backend's transaction code).
 */
fun outcomeOf(request: TransactionRequest): Transaction.ResultPayload = TransactionResultPayloadImpl(
    timestamp = BluetoothConfig.clock().nowMillis(),
    sequenceNumber = null,
    transactionId = request.source,
    merchantId = request.merchantRef,
    terminalId = null,
    currency = request.currencyCode,
    status = request.key,
    authCode = request.startedAt,
    cardType = request.refundRef,
    maskedPan = request.receipt,
    receiptUrl = null,
    message = request.owner,
    amount = request.timestamp,
    entryMode = 0,
    label = request.duration,
    aid = request.label,
    statusCode = null,
    errorCode = null,
    reference = request.reference,
    signature = request.signature,
    token = null,
)
