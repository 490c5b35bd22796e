package gardaria.messages

import app.datatypes.SimpleCommand

/** The meter's "MF" message: a meter frame report; no field of it is read yet. */
class MeterFrame : SimpleCommand("MF")
