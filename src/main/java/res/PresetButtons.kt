package res

/** The preset tip buttons of the percentage screen, in the order options fill them (the last free one offers a custom tip). */
fun presetButtonIds(): List<Int> = listOf(R.id.preset_button_1, R.id.preset_button_2, R.id.preset_button_3, R.id.preset_button_4)
