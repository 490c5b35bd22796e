package app.http

/** The same answer type as http.HttpResponse, under the name the service lookup uses. */
typealias HttpResponse2<T> = http.HttpResponse<T>

/** The JSON settings the SDK reads server answers with. */
val defaultJson get() = http.defaultJson()
