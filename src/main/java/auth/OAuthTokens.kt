/*
 * Holds an OAuth token pair with an expiry deadline fixed at construction from expires_in, and
 * scopes read from the access token's JWT when none are given. isValidFor checks granted scopes
 * and remaining lifetime together. toString masks both tokens.
 */
package auth

import app.config.TokenRedactor
import app.diagnostics.Loggable
import app.diagnostics.logDebug
import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When expires is absent, its default is taken at construction: expires_in 3600 created at time T
 * gives T + 3,600,000 ms. An instance decoded with expires keeps that stored deadline.
 */
@Serializable
@SerialName("com.torlatro.sdk.core.auth.OAuthTokens")
internal class OAuthTokens constructor(
  @SerialName("access_token")
  val accessToken: String?,
  @SerialName("refresh_token")
  val refreshToken: String?,
  @SerialName("expires_in")
  private val expiresInSeconds: Long,
  @SerialName("expires")
  private val expiresAtMillis: Long =
    expiresInSeconds * 1000 + System.currentTimeMillis(),
  @SerialName("scopesGranted")
  private val scopes: List<String> =
    accessToken?.decodeAsJwtOrNull()?.scopes.orEmpty(),
) : Loggable {

  /**
   * Recomputed from the clock on each read, and negative once the deadline has passed.
   */
  val expiresInMillis: Long
    get() = expiresAtMillis - System.currentTimeMillis()

  val hasRefreshToken: Boolean
    get() = refreshToken.isNullOrBlank().not()

  fun isValidFor(
    requestedScopes: Array<String> = emptyArray(),
    minDurationMillis: Long = 30_000L,
  ): Boolean {
    // Scopes are compared as exact strings. With the defaults, an empty request passes the scope
    // check, so validity reduces to at least 30 seconds remaining.
    val result = scopes.containsAll(requestedScopes.toList()) &&
      expiresInMillis >= minDurationMillis

    logDebug("Valid ($result): Granted $scopes :: Requested ${
      requestedScopes.joinToString(", ")
    }")
    return result
  }

  override fun toString(): String = StringBuilder().run {
    append("OAuthTokens")
    append("(")
    append(
      "accessToken: ${
        accessToken?.let { TokenRedactor.mask(it) }
      }"
    )
    append(", ")
    append(
      "refreshToken: ${
        refreshToken?.let { TokenRedactor.mask(it) }
      }"
    )
    append(", ")
    append("expiresInSeconds: $expiresInSeconds")
    append(")")
  }.toString()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OAuthTokens) return false

    if (accessToken != other.accessToken) return false
    if (refreshToken != other.refreshToken) return false
    if (expiresInSeconds != other.expiresInSeconds) return false
    // Scopes are not compared, and hashCode likewise leaves them out.
    if (expiresAtMillis != other.expiresAtMillis) return false

    return true
  }

  override fun hashCode(): Int {
    var result = accessToken?.hashCode() ?: 0
    result = 31 * result + (refreshToken?.hashCode() ?: 0)
    result = 31 * result + expiresInSeconds.hashCode()
    result = 31 * result + expiresAtMillis.hashCode()
    return result
  }
}
