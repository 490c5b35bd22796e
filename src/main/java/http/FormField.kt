/*
 * A form name and value whose builder URL-encodes both, turning the value into a string first.
 */
package http

class FormField(
    val name: String,
    val value: Any
) {
    class Builder {
        var name: String = ""
        var value: Any = ""

        fun build(): FormField = FormField(name.urlEncode(), value.toString().urlEncode())
    }
}
