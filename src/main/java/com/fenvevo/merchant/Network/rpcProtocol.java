package com.fenvevo.merchant.Network;

/** Marks the classes that make up the merchant JSON-RPC 2.0 protocol: requests, responses and the entities they carry. */
public interface rpcProtocol {
}
