/*
 * A single header name and value, built through a builder that defaults both to empty strings.
 */
package http

class Header(
    val name: String,
    val value: String
) {
    class Builder {
        var name: String = ""
        var value: String = ""

        fun build(): Header {
            return Header(
                name = name,
                value = value
            )
        }
    }

    companion object
}
