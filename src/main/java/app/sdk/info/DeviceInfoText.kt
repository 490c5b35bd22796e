package app.sdk.info

/** Combining marks left by NFD normalisation, dropped to strip accents. */
internal val diacriticsRegex = Regex("\\p{InCombiningDiacriticalMarks}+")

/** What a User-Agent header value cannot carry: anything outside printable ASCII. */
internal val invalidCharsRegex = Regex("[^\\x20-\\x7E]")
