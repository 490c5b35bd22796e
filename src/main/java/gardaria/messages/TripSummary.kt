package gardaria.messages

import app.datatypes.SimpleCommand

/** The meter's "UY" message: a trip summary; no field of it is read yet. */
class TripSummary : SimpleCommand("UY")
