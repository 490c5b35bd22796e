package app.http2

/**
 * The payment backend's services a network client can be made for; [key] names the service in
 * the account's service URLs.
 */
enum class ApiConfig(val key: String) {
    Api("api"),
    CardPayment("card-payment"),
}
