package http

enum class HttpMethod(val value: String) {
    GET("GET"), POST("POST"), PUT("PUT")
}
