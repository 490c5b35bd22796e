/*
 * Builds a Request from a builder block in one call.
 */
package http

fun buildRequest(block: Request.Builder.() -> Unit) = Request.Builder().apply(block).build()
