package emv

import app.cardpayment.TransactionRequest

/** The request as the backend confirmed it: its card payment uuid set from the backend's reply. */
fun applyPaymentUuid(request: TransactionRequest, uuid: String): TransactionRequest = request.withOrderRef(uuid)
