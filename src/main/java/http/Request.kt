/*
 * Holds an HTTP request's URL, method, headers and body, and a Builder that collects them. build
 * requires a URL, then fills in Content-Type from the body and a JSON Accept header only where
 * those are not already set.
 */
package http

class Request(val url: HttpUrl, val method: HttpMethod, val headers: Headers, val body: RequestBody?) {
    class Builder {
        private var url: HttpUrl? = null

        var method: HttpMethod = HttpMethod.GET

        fun setUrl(url: HttpUrl?) {
            this.url = url
        }

        val headers = Headers()

        private var body: RequestBody? = null

        constructor()

        constructor(request: Request) : this() {
            // Each value list is copied, so edits in this builder leave the source request's lists
            // untouched.
            headers.putAll(request.headers.mapValues { it.value.toMutableList() })
            this.url = request.url
            this.method = request.method
            this.body = request.body
        }

        fun url(url: HttpUrl): Builder {
            this.url = url

            return this
        }

        fun body(body: RequestBody): Builder {
            this.body = body

            return this
        }

        fun build(): Request {
            val u = requireNotNull(url) {
                "url must not be null"
            }

            // With no body, no Content-Type is added.
            if (!headers.containsKey("Content-Type")) {
                body?.let { b ->
                    headers.addHeader {
                        name = "Content-Type"
                        value = b.contentType.headerValue
                    }
                }
            }

            // A plain GET therefore sends Accept: application/json; charset="UTF-8".
            if (!headers.containsKey("Accept")) {
                headers.addHeader {
                    name = "Accept"
                    value = MediaType.json().headerValue
                }
            }

            // The builder's own Headers object goes into the request, so editing the builder
            // afterwards changes that request too.
            return Request(u, method, headers, body)
        }

        fun header(name: String, value: String): Builder {
            // Every key equal to name ignoring case is dropped first, so header("accept", x)
            // replaces an earlier "Accept" entry with the single value x.
            headers.keys.removeAll { it.equals(name, ignoreCase = true) }
            headers[name] = mutableListOf(value)

            return this
        }

        /**
         * Like buildBody, this replaces any body set earlier with a form body.
         */
        fun configure(block: FormBody.Builder.() -> Unit): Builder {
            val builder = FormBody.Builder().apply(block)

            body = builder.build()

            return this
        }

        fun multipartBody(block: MultipartBody.Builder.() -> Unit): Builder {
            body = MultipartBody.Builder().apply(block).build()

            return this
        }

        fun headers(block: Headers.() -> Unit): Builder {
            headers += Headers().apply(block)

            return this
        }

        fun method(method: HttpMethod): Builder {
            this.method = method

            return this
        }

        fun buildBody(block: FormBody.Builder.() -> Unit): Builder {
            body = FormBody.Builder().apply(block).build()

            return this
        }
    }
}
