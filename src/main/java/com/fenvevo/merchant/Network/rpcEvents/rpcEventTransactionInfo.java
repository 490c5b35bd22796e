package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.Transaction;

/** An event that carries the transaction the backend reports. */
public interface rpcEventTransactionInfo {
    Transaction getTransaction();
}
