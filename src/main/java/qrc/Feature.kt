package qrc

import gj.HttpClientHolder

/** A QR-code payment feature of the SDK. */
interface Feature : HttpClientHolder
