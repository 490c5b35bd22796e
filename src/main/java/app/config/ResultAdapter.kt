package app.config

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success

/** Turns the auth library's Result into Kotlin's. */
object ResultAdapter {
    fun <T> toKotlinResult(result: Result<T, Throwable>): kotlin.Result<T> = when (result) {
        is Success -> kotlin.Result.success(result.value)
        is Failure -> kotlin.Result.failure(result.error)
    }
}
