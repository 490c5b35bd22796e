/*
 * Publishes five UUID constants, which Java callers reach through a class named ServiceUuids. It
 * also lazily holds one transport logger built by ServiceTransportInitializer.
 */
@file:JvmName("ServiceUuids")

package payment.state

import app.logging.Logger2
import java.util.UUID

/**
 * Built from its two 64-bit halves instead of being parsed from a string like the other four.
 */
val fifthUuid: UUID = UUID(5009019170844404319L, 3045458486284692145L)

val secondUuid: UUID = UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae")

val thirdUuid: UUID = UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e")

val fourthUuid: UUID = UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4")

val firstUuid: UUID = UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae")

private val transport: Logger2 by lazy {
  ServiceTransportInitializer()
}

fun Logger2.Companion.datecsV2Transport(): Logger2 {
  return transport
}
