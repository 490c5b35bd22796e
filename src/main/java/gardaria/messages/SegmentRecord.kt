package gardaria.messages

import app.datatypes.SimpleCommand

/** The meter's "SF" message: a segment record; no field of it is read yet. */
class SegmentRecord : SimpleCommand("SF")
