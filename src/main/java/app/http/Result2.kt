/*
 * Three stateless singletons marking idle, loading and done.
 */
package app.http

sealed class Result2 {
    object Idle : Result2()
    object Loading : Result2()
    object Done : Result2()
}
