/*
 * Holds the reply list returned for one batch of queued commands.
 */
package gardaria.quanetro

import app.datatypes.SimpleCommand

class QuanetroResponses(
    all: List<SimpleCommand>
) {
    val responses = all;
}
