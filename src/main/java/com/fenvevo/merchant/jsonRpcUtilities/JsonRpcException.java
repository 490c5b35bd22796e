package com.fenvevo.merchant.jsonRpcUtilities;

/** A JSON-RPC call that failed before a usable response came back; JsonRpcClient turns it into an error response. */
public class JsonRpcException extends Exception {
    private int mErrorCode;
    private boolean mIOException;

    public JsonRpcException(String message) {
        super(message);
    }

    public JsonRpcException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean isIOException() {
        return mIOException;
    }

    public void setIOException(boolean ioException) {
        mIOException = ioException;
    }
}
