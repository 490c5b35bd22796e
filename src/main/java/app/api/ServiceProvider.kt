package app.api

/** The address of the meter setup service; the host sets it before the setup API is used. */
object ServiceProvider {
    var baseUrl: String = ""

    fun provide(): String = baseUrl
}

/** The meter setup service at the given address. */
class ApiService(val baseUrl: String)
