package app.datatypes

enum class Model {
    SVE06,
    SVM05,
    NOR05;

    /**
     * The empty companion lets other files declare extensions on Model.Companion.
     */
    companion object
}
