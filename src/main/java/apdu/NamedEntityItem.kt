package apdu

import app.cardpayment.NamedEntity

/** A named entry read from the reader (an application), with its priority [order]. */
data class NamedEntityItem(private val id: Int, private val name: String, val order: Int) : NamedEntity {
    override fun getId() = id
    override fun getName() = name
}
