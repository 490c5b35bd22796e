/*
 * Wraps a QuanetroClient and passes every interface call straight through. It adds two send
 * helpers that turn dispatch-layer PrinterException failures into WrappedException, whose message
 * describes the requests that were sent.
 */
package gardaria.quanetro

import app.datatypes.SimpleCommand
import app.dispatch.QuanetroClient
import app.dispatch.PrinterCommand
import app.dispatch.QuanetroEvent
import events.PrinterException
import events.PrinterException.WrappedException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.channels.ReceiveChannel

class QuanetroClientHelper(quanetroClient: QuanetroClient) : QuanetroClient {
    private val client: QuanetroClient = quanetroClient;

    /**
     * Returns the client's replies after a count check and, when that check fails, an in-order
     * name check.
     */
    suspend fun queueMultiple(commands: List<PrinterCommand>): QuanetroResponses {
        try {
            val responses: List<SimpleCommand> = sendMultiple(commands.toList());

            // Fast path: the reply count must equal the number of commands with a non-empty
            // request. For example, three requests and three replies are returned without
            // comparing names.
            if (responses.count() == commands.count { it.requestCommand.isNotEmpty() }) {
                return QuanetroResponses(responses)
            }

            // Otherwise replies are matched by position against only the commands that expect a
            // response, over the shorter of the two lists. Extra or missing trailing replies raise
            // nothing; only a name mismatch throws.
            val commandsWithResponse = commands.filter { it.responseCommand.isNotEmpty() }
            val commandNames = commandsWithResponse.map { c -> c.responseCommand }
            val size = minOf(commandNames.count(), responses.count());
            for (i in 0..size - 1) {
                if (commandNames[i] == responses[i].command) {
                    continue;
                }

                throw PrinterException(
                    "Missing response message. Expected response with cmd: ${commandNames[i]}"
                )
            }

            return QuanetroResponses(responses)
        } catch (e: app.dispatch.PrinterException) {
            // Only app.dispatch.PrinterException from the send is caught here. The events
            // PrinterException thrown above for a mismatch escapes unwrapped. Each command is
            // listed as ClassName(request), followed by -> response when one is expected.
            throw WrappedException(
                e,
                "Requests failed: ${commands.joinToString(transform = { c: PrinterCommand ->
                        c::class.simpleName + "(${c.requestCommand})" + if (c.responseCommand
                                .isNotEmpty()
                        ) " -> ${c.responseCommand}" else ""
                    })}"
            );
        }
    }

    /**
     * Sends a single command and discards any reply.
     */
    suspend fun queueNoResponse(command: PrinterCommand) {
        try {
            sendMultiple(commands = listOf(command))
        } catch (e: app.dispatch.PrinterException) {
            throw WrappedException(e, "Request failed: ${command::class.simpleName}(${command.requestCommand})");
        }
    }

    override fun connectionState(): StateFlow<Boolean> {
        return client.connectionState();
    }

    override suspend fun connect() {
        return client.connect();
    }

    override suspend fun disconnect() {
        return client.disconnect();
    }

    override fun events(): ReceiveChannel<QuanetroEvent<SimpleCommand>> {
        return client.events();
    }

    override suspend fun sendMultiple(commands: List<PrinterCommand>): List<SimpleCommand> {
        return client.sendMultiple(commands);
    }
}
