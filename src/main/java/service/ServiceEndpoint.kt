package service

/** The payment services looked up by key in the account's service URLs. */
enum class ServiceEndpoint(val key: String) {
    Api("API"),
}
