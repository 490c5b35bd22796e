package feature

/** Thrown when the card-reader feature is used before the SDK's start has initialised it. */
class CardReaderNotInitializedException : IllegalStateException("Card reader feature is not initialized")
