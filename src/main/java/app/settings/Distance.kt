package app.settings

import java.math.BigDecimal

/** A distance the meter measured, in kilometres. */
data class Distance(val kilometers: BigDecimal)
