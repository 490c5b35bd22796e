package app.sdk.info

/** Android versions the code checks for, by SDK number. */
enum class ApiLevel(val sdkInt: Int) {
    KitKatWatch(20),
    Marshmallow(23),
    Nougat(24),
    Oreo(26),
    Pie(28),
    Android10(29),
    Android12(31),
}
