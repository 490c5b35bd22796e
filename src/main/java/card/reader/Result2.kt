/*
 * Maps a value from 0 to 100 to Success2 or Failure2 according to flag; any value outside that
 * range gives Absent, whatever the flag.
 */
package card.reader

sealed class Result2 {
    class Success2(val value: Int) : Result2()
    class Failure2(val value: Int) : Result2()
    object Absent : Result2()

    companion object ResultFactory {
        fun create(flag: Boolean, value: Int): Result2 {
            return if (value in 0..100 && flag) {
                Success2(value)
            } else if (value in 0..100 && !flag) {
                Failure2(value)
            } else {
                Absent
            }
        }
    }
}
