/*
 * Lists the supported meter models and turns a type string into one of them by exact match.
 */
package gardaria.quanetro

enum class MeterType {
    SVE06, SVM05, F4G02, F4G03, F4G04, F4G05, F4G06;

    companion object {
        fun fromType(type: String): MeterType {
            // "F4G01" gives F4G02, and any unlisted string, including an empty or lowercase one,
            // gives SVM05.
            return when (type) {
                "SVE06" -> SVE06
                "SVM05" -> SVM05
                "F4G01" -> F4G02
                "F4G02" -> F4G02
                "F4G03" -> F4G03
                "F4G04" -> F4G04
                "F4G05" -> F4G05
                "F4G06" -> F4G06
                else -> SVM05
            }
        }
    }
}
