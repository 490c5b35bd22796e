package gardaria.messages

import app.datatypes.SimpleCommand

/** The meter's "SS" message: a closed shift's confirmation; no field of it is read yet. */
class ClosedShift : SimpleCommand("SS")
