package gardaria.messages

import app.datatypes.SimpleCommand

/** The meter's yes/no answer ("Y1" / "Y0"). */
class BooleanRecord(val value: Boolean) : SimpleCommand(if (value) "Y1" else "Y0")
