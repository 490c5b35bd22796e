/*
 * Builds a UInt32 from decimal text, parsed with String.toLong.
 */
package app.datatypes

class BinaryValue(data: String) : UInt32( data.toLong()) {
	companion object {
		private val ZERO = BinaryValue("0")
		private val ONE  = BinaryValue("1")
	}
}
