package update

/** Why fetching the update descriptors of a reader failed. */
enum class UpdateError {
    EmptyDescriptor,
    EmptyResponse,
    BackendError,
    EmptyContext,
    EmptyPayload,
    EmptyCommands,
    UnsupportedConversation,
    NetworkError,
    AuthRequired,
}
