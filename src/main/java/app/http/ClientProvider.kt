package app.http

import kotlinx.serialization.json.Json

// Shared instance built once, with the builder's flag switched on.
val client: Json = Json { ignoreUnknownKeys = true }
