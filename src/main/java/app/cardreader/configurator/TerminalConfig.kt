package app.cardreader.configurator

import app.http2.ApiClient

/** The backend link of one reader conversation: the client to send through and its timeout. */
class TerminalConfig(val timeout: Long, val client: ApiClient)
