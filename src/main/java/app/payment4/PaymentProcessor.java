/*
 * Declares a card-reader payment processor whose Continuation-taking methods are Kotlin suspend
 * functions seen from Java. Each returns either its result or the coroutine suspension marker.
 * Events come out as a Flow of Packets, and process and validate answer a Packet with a
 * ConnectionResult or a ProcessorState.
 */
package app.payment4;

import connection.ReaderType2;
import kotlin.Unit;
import app.update.storage.Cipher2;
import kotlin.coroutines.Continuation;
import apdu.Packet;
import kotlinx.coroutines.flow.Flow;

public interface PaymentProcessor {

    void setListener(Cipher2 listener);

    Object close(Continuation<? super Unit> continuation);

    Object process(Packet packet, Continuation<? super ConnectionResult> continuation);

    Flow<Packet> getEvents();

    Object validate(Packet packet, Continuation<? super ProcessorState> continuation);

    ReaderType2 getType();
}
