/*
 * Adds a lazily created Logger tagged ReadersInfoLoader to the Logger companion.
 */
package cardreader.pairing



internal val Logger.Companion.logger: Logger by lazy { Logger.create("ReadersInfoLoader") }
