package sessions

import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.configurator.ReaderConfiguratorStarter
import app.http.NetworkClientFactory
import app.http.Result2
import app.observable.MutableValue
import app.observable.Observable
import app.thread.Dispatcher
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderEvent
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderState
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.cardreader.configurator.ConfigError
import payment.state.ReaderStateMachine.ReaderState.ConfigurationFailed
import payment.state.ReaderStateMachine.ReaderState.Disconnecting

/** R3: a reader whose configuration failed is asked again to configure, every 30 s, ten times at most. */
@RunWith(RobolectricTestRunner::class)
class SessionsConfiguratorStarterTest {

    private val timers = mutableListOf<Pair<String, () -> Unit>>()
    private val dispatcher = object : Dispatcher {
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) {
            timers.add("$tag ${unit.toSeconds(delay)}" to task)
        }
        override fun cancel(tag: String) { timers.removeAll { it.first.startsWith(tag) } }
    }

    private class Machine : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(Disconnecting)
        val events = mutableListOf<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private val network = MutableStateFlow<Result2>(Result2.Done)
    private val factory = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkClientFactory::class.java)) { _, method, _ ->
        if (method.name == "stateFlow") network else throw UnsupportedOperationException(method.name) } as NetworkClientFactory
    private val card = CardReaderInfo(ReaderModel.DatecsV2, "Reader", ReaderColor.values()[0], "SN1",
        Flags(true, false, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))

    private fun fire() = timers.removeAt(0).second()

    @Test
    fun aReaderWhoseConfigurationFailedIsAskedToConfigureAgain() {
        val machine = Machine()
        ReaderConfiguratorStarter(factory, dispatcher).onReaderConnected("r1", ReaderModel.DatecsV2, machine)
        machine.enter(ConfigurationFailed(card, ConfigError.NetworkError))
        assertEquals(listOf("ReaderConfiguratorStarterr1 30"), timers.map { it.first })

        fire()
        assertSame(ConfigurationEvent.NotConfigured, machine.events.single())
        machine.enter(Disconnecting)
        assertEquals("a disconnected reader is not asked", emptyList<String>(), timers.map { it.first })
        machine.enter(ConfigurationFailed(card, ConfigError.NetworkError))
        assertEquals("a reconnect runs one timer", listOf("ReaderConfiguratorStarterr1 30"), timers.map { it.first })
    }

    @Test
    fun afterTenRetriesTheStarterGivesUp() {
        val machine = Machine()
        ReaderConfiguratorStarter(factory, dispatcher).onReaderConnected("r1", ReaderModel.DatecsV2, machine)
        repeat(11) {
            machine.enter(ConfigurationFailed(card, ConfigError.NetworkError))
            fire()
            machine.enter(Disconnecting)
        }
        assertEquals(10, machine.events.size)
        network.value = Result2.Loading
        assertEquals(10, machine.events.size)
    }
}
