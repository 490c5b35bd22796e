package app.refund

/** The backend's answer to a refund request: its RESULT text, passed on as given. */
class RefundResult(val result: String)
