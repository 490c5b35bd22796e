package com.zalsavel.android.auth.dto

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The claims of an access token that the SDK reads: the scopes it was granted and its user. */
class Jwt(val scopes: List<String>, val user: JwtUser?)

/** The user a token was issued to (the "sub" claim). */
class JwtUser(val userId: String)

/**
 * Reads the payload (second part) of a JWT; the "scope" claim is a space-separated string or an
 * array. Null when the text is no JWT.
 */
fun String.decodeAsJwtOrNull(): Jwt? = runCatching {
    val payload = String(Base64.decode(split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
    val claims = Json.parseToJsonElement(payload).jsonObject
    val scope = claims["scope"]
    Jwt(
        when (scope) {
            is JsonArray -> scope.map { (it as JsonPrimitive).content }
            is JsonPrimitive -> scope.content.split(' ').filter { it.isNotEmpty() }
            else -> emptyList()
        },
        (claims["sub"] as? JsonPrimitive)?.content?.let(::JwtUser),
    )
}.getOrNull()
