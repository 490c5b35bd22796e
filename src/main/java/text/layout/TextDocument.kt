/*
 * Describes styled text as a list of elements and walks that list to drive a Processor supplied by
 * the caller. The Builder gathers text and line-break elements, and build wraps them together with
 * the document options. render then passes each piece of text to the processor along with a
 * Context holding the font size and alignment. Option fields left null fall back to the defaults,
 * Small and Left.
 */
package text.layout

class TextDocument private constructor(
    private val elements: List<Element>,
    options: Options?,
) {

    enum class Alignment {
        Left,
        Center,
        Right,
    }

    enum class FontSize {
        Small,
        Medium,
        Large,
        XLarge,
    }

    class Options(
        val fontSize: FontSize? = null,
        val alignment: Alignment? = null,
    )

    class Context(val fontSize: FontSize, val alignment: Alignment) {

        fun merge(options: Options): Context {
            // Non-null option fields win, so (Small, Left) merged with Options(fontSize = Large)
            // gives (Large, Left).
            return Context(options.fontSize ?: fontSize, options.alignment ?: alignment)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is Context) {
                return false
            }

            if (fontSize != other.fontSize) return false
            if (alignment != other.alignment) return false

            return true
        }

        override fun hashCode(): Int {
            var result = fontSize.hashCode()
            result = 31 * result + alignment.hashCode()
            return result
        }

        override fun toString(): String = "Context(fontSize=$fontSize, alignment=$alignment)"
    }

    /**
     * Document options are resolved once against the defaults, so rendering always starts from a
     * Context with no null fields.
     */
    private val options = if (options != null) DEFAULT_OPTIONS.merge(options) else DEFAULT_OPTIONS

    companion object Renderer {

        private val DEFAULT_OPTIONS = Context(FontSize.Small, Alignment.Left)

        fun builder(options: Options?): Builder {
            return Builder(options)
        }

        private fun renderElements(elements: List<Element>, processor: Processor, context: Context) {
            elements.forEach { element ->
                when (element) {
                    is Element.Group2 -> {
                        // A nested group renders its children with the parent context overlaid by
                        // the group's own options, so settings carry down to inner elements.
                        renderElements(element.children, processor, context.merge(element.options))
                    }
                    is Element.Text -> {
                        processor.renderText(element.text, context)
                    }
                    is Element.LineBreak -> {
                        processor.renderLineBreak()
                    }
                }
            }
        }
    }

    fun render(processor: Processor) {
        renderElements(elements, processor, options)
    }

    private sealed class Element {
        class Group2 : Element() {

            lateinit var children: List<Element>
                private set

            lateinit var options: Options
                private set

        }

        class Text(val text: String) : Element()

        object LineBreak : Element()
    }

    class Builder(private val options: Options?) {

        private val elements = mutableListOf<Element>()

        fun build(): TextDocument {
            return TextDocument(elements, options)
        }

        fun addLineBreak(): Boolean {
            // Returns the result of MutableList.add, which is always true for this list.
            return elements.add(Element.LineBreak)
        }

        fun addText(text: String) {
            // Carriage returns are dropped and each line becomes its own Text element, with no
            // LineBreak between lines. For example, "a\r\nb" yields Text("a") and Text("b"), and
            // an empty string yields one empty Text.
            text.replace("\r", "")
                .split("\n")
                .forEach { elements.add(Element.Text(it)) }
        }

        fun addTextWithBreak(text: String) {
            addText(text)
            addLineBreak()
        }

    }

    interface Processor {

        fun renderText(text: String, context: Context)

        fun renderLineBreak()
    }

}
