package app.datatypes

enum class Model {
    SVE06,
    SVM05,
    NOR05;

    /**
     * Reads a model from its name; other files declare extensions on Model.Companion.
     */
    companion object {
        fun parse(name: String): Model = valueOf(name)
    }
}
