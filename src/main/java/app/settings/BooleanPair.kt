/*
 * Holds two optional flags; each is null when not given.
 */
package app.settings

class BooleanPair(val first: Boolean? = null, val second: Boolean? = null)
