/*
 * Lists three markets; the empty companion allows extension functions on Market.Companion.
 */
package app.datatypes

enum class Market {
    Sweden,
    Norway,
    Finland;

    companion object
}
