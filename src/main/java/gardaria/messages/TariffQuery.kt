package gardaria.messages

import app.datatypes.SimpleCommand

/** The meter's "TQ" message: the tariff query answer; no field of it is read yet. */
class TariffQuery : SimpleCommand("TQ")
