package app.cardreader.configurator

/** Why a reader configuration or its update conversation failed. */
enum class ConfigError {
    EmptyResponse,
    EmptyPayload,
    EmptyContext,
    EmptySoftwareUpdateCommand,
    EmptyResetDeviceCommand,
    InvalidConfiguration,
    UnsupportedConversation,
    BackendError,
    NetworkError,
    AuthRequired,
}
