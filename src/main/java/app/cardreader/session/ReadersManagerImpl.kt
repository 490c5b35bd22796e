/*
 * Keeps track of the connected card readers with a state machine. dispatch posts each event to the
 * dispatcher. There reduce picks a handler for the current State and computes the next one, and
 * mutate carries out the side effects of that change. Those effects notify the callbacks of
 * connections and disconnections, attach or detach the shared observer on each reader, abort
 * removed readers, store new readers and pass every new state to the presenter. Changes in a
 * reader's state and in the user profile come back in as events. Loading a profile posts a restore
 * of the stored readers, which is applied only if its config still matches.
 */
package app.cardreader.session

import app.cardpayment2.PaymentFlow
import app.connection.ConnectionState
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import app.update.storage.ReaderStore
import card.reader.CardReaderInfo
import card.reader.ReaderCallback
import card.reader.ReaderStateListener
import cardreader.pairing.ReaderSessionModule
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import app.cardreader.session.CardReader.CardReaderEvent
import app.cardreader.session.ReaderController.ReaderEvent
import app.cardreader.session.ReaderController.ReaderState as State

internal class ReadersManagerImpl(
    private val listeners: List<ReaderCallback>,
    override val session: TransactionsManagerApi,
    private val stateSink: CardReaderPresenter,
    override val settings: PaymentFlow,
    private val readerNotifier: ReaderStore,
    private val configFactory: (
        readerId: String,
        readerInfo: CardReaderInfo,
    ) -> ReaderStateListener,
    private val readerFactory: (String, CardReaderInfo, ReaderStateListener) -> CardReader,
    transitionsFactory: (ReaderController) -> ReaderSessionModule,
    userConfigObservable: Observable<UserConfig?>,
    private val dispatcher: Dispatcher,
) : ReaderController {

    /**
     * The state starts as Initial. mutate is handed in as the transition handler because its side
     * effects depend on both the old and the new state.
     */
    override val state = MutableValue.create<State>(State.Initial, ::mutate)

    /**
     * The session module is built from this controller, which is passed in as its
     * ReaderController.
     */
    override val sessionStore: ReaderSessionModule = transitionsFactory(this)

    /**
     * One observer instance is shared by every reader's state. removeObserver relies on that same
     * instance being passed back. Each change is turned into a ReaderStateChanged event so that it
     * is reduced through dispatch.
     */
    private val readerListener = object : Observer<ConnectionState> {
        override fun onEvent(value: ConnectionState) {
            dispatch(ReaderEvent.ReaderStateChanged(value))
        }
    }

    private val userConfigListener = object : Observer<UserConfig?> {

        override fun onEvent(value: UserConfig?) {
            // A profile change, including a null one, becomes an event. This way profile changes
            // go through the same reducers as reader events.
            dispatch(ReaderEvent.ProfileStateChanged(value))
        }
    }

    init {
        userConfigObservable.addObserverWithContext(userConfigListener, dispatcher)
    }

    /**
     * Only the two hashes are compared, so configs that differ in any other field still count as
     * the same. This decides whether a restore is stale and whether a profile update while loading
     * starts a new load.
     */
    private fun sameConfig(newConfig: UserConfig, oldConfig: UserConfig): Boolean {
        return newConfig.userInfoHash == oldConfig.userInfoHash &&
            newConfig.transactionConfigHash == oldConfig.transactionConfigHash
    }

    /**
     * Diffs the two reader lists by id. Ids found only in the old list are disconnected and
     * aborted. Ids found only in the new list are stored and connected. Ids in both lists cause no
     * calls, even if their state changed.
     */
    private fun applyReaderChanges(
        oldState: List<ConnectionState>,
        newState: List<ConnectionState>,
        oldMap: Map<String, CardReader>,
        newMap: Map<String, CardReader>,
    ) {
        oldState.asSequence()
            .filterNot { old -> newState.any { old.id == it.id } }
            .forEach {
                readerNotifier.hasReader(it.id)
                listeners.forEach { listener -> listener.onReaderDisconnected(it.id) }

                // Every removed id must have a CardReader in the old map, otherwise this throws
                // AssertionError.
                val reader = oldMap[it.id] ?: throw AssertionError()
                reader.state.removeObserver(readerListener)
                reader.dispatch(CardReaderEvent.Abort)
            }

        newState.asSequence()
            .filterNot { new -> oldState.any { new.id == it.id } }
            .forEach {
                // The reader info is stored before the map lookup. A new id that has no CardReader
                // is therefore still stored, but it gets no observer and no connect callback.
                readerNotifier.putReader(it.id, it.config)
                val reader = newMap[it.id] ?: return@forEach

                // The observer is attached before the callbacks hear of the connection, so reader
                // state changes that follow are turned into events.
                reader.state.addObserverWithContext(readerListener, dispatcher)
                listeners.forEach { listener ->
                    listener.onReaderConnected(
                        it.id,
                        it.config.model,
                        reader.reader,
                    )
                }
            }
    }

    /**
     * Runs the side effects for the move from oldState to newState, then hands the new state to
     * the presenter. Which branch runs depends on both states.
     */
    internal fun mutate(oldState: State, newState: State) {
        when (newState) {
            is State.Loading -> {
                // Moving from Loading to Loading with matching hashes is treated as impossible.
                // reduceConnected returns the same loading for such a profile update.
                if (oldState is State.Loading && sameConfig(newState.config, oldState.config)
                ) {
                    throw AssertionError("Transition should never happen")
                } else if (oldState is State.HasReaders) {
                    disconnectReaders(oldState.readers, oldState.readersByName)
                }

                // The restore is posted, so it is reduced after this transition finishes. It
                // carries the new config so that reduceConnected can drop it if a different load
                // has started by then.
                dispatch(ReaderEvent.RestoreReaders(readerNotifier.readers, newState.config))
            }

            is State.HasReaders -> when (oldState) {
                is State.HasReaders -> {
                    applyReaderChanges(
                        oldState.readers,
                        newState.readers,
                        oldState.readersByName,
                        newState.readersByName,
                    )
                }

                is State.Empty, is State.Loading -> {
                    // Coming from Empty or Loading, no reader was connected yet, so every reader
                    // in the new state counts as newly added.
                    applyReaderChanges(
                        emptyList(),
                        newState.readers,
                        emptyMap(),
                        newState.readersByName,
                    )
                }

                else -> Unit
            }

            is State.Empty -> if (oldState is State.HasReaders) {
                applyReaderChanges(oldState.readers, emptyList(), oldState.readersByName, emptyMap())
            }

            else -> if (oldState is State.HasReaders) {
                // Moving to Paused, NoUserProfile or Initial tears down all readers without
                // calling readerNotifier.
                disconnectReaders(oldState.readers, oldState.readersByName)
            }
        }

        // Every transition reaches the presenter, and only after the side effects above have run.
        stateSink.onEvent(newState)
    }

    /**
     * For each listed reader, the callbacks are notified first, then the observer is detached,
     * then the reader is aborted. Every id must be in the map, otherwise this throws
     * AssertionError.
     */
    private fun disconnectReaders(
        oldState: List<ConnectionState>,
        old: Map<String, CardReader>,
    ) {
        oldState.forEach {
            val reader = old[it.id] ?: throw AssertionError()
            listeners.forEach { listener -> listener.onReaderDisconnected(it.id) }
            reader.state.removeObserver(readerListener)
            reader.dispatch(CardReaderEvent.Abort)
        }
    }

    // Replaces the reader's entry; a keep-alive disconnected reader without chip-and-sign is dropped instead.
    private fun removeReader(list: List<ConnectionState>, reader: ConnectionState) =
        list.asSequence().filterNot { it.id == reader.id }.let { filtered ->
            return@let if (reader is ConnectionState.Disconnected && reader.keepAlive && !reader.config.capabilities.getVerifiedOnly()) {
                filtered.toList()
            } else {
                // The replacement entry is added at the end, so the order changes. For example,
                // updating A in [A, B] gives [B, A].
                filtered.plus(reader).toList()
            }
        }

    override fun dispatch(event: ReaderEvent) {
        // The state is read and reduced inside the posted block. Events are therefore reduced in
        // the order the dispatcher runs them, each against the state left by the previous one. An
        // InvalidActionError is thrown there, not back to the caller.
        dispatcher.post {
            state.update {
                reduce(it, event).apply {
                    // Here it is the old state and this is the new one.
                    Logger2.readersManager.d("State: $it -> $this Action: $event")
                }
            }
        }
    }

    /**
     * Each of the six states has its own reducer. The when is exhaustive, so adding a state makes
     * this fail to compile until that state is handled.
     */
    internal fun reduce(current: State, event: ReaderEvent): State = when (current) {
        is State.Empty -> reduceStarting(current, event)
        is State.HasReaders -> reduceActive(current, event)
        is State.Loading -> reduceConnected(current, event)
        is State.NoUserProfile -> reduceDisabled(current, event)
        is State.Paused -> reduceReady(current, event)
        is State.Initial -> reduceIdle(current, event)
    }

    /**
     * A Save here creates the first reader as Disconnected. Its CardReader gets event.token as its
     * listener.
     */
    private fun reduceStarting(old: State.Empty, event: ReaderEvent): State = when (event) {
        is ReaderEvent.Save -> State.HasReaders(
            config = old.config,
            readers = listOf(
                ConnectionState.Disconnected(
                    id = event.reader,
                    config = event.data,
                ),
            ),
            readersByName = mapOf(
                event.reader to readerFactory(
                    event.reader,
                    event.data,
                    event.token,
                ),
            ),
        )

        is ReaderEvent.Start -> old

        is ReaderEvent.ReaderStateChanged -> old

        // A restore queued for a loading that an earlier restore already ended (stopped and started, or signed
        // out and in, before it ran) is ignored, as reduceConnected ignores one for an older config.
        is ReaderEvent.RestoreReaders -> old

        is ReaderEvent.Stop -> State.Paused(config = old.config)
        is ReaderEvent.ProfileStateChanged -> {
            // A null profile leads to NoUserProfile. Any other profile keeps the Empty state and
            // takes on the new config, even if it belongs to a different user.
            event.config?.let {
                State.Empty(config = it)
            } ?: State.NoUserProfile
        }

        else -> throw InvalidActionError(old, event)
    }

    private fun reduceActive(
        old: State.HasReaders,
        event: ReaderEvent,
    ): State =
        when (event) {
            is ReaderEvent.Start, is ReaderEvent.RestoreReaders -> old

            is ReaderEvent.Save -> old.takeIf {
                // Saving an id that is already known leaves the state unchanged, so no second
                // CardReader is created.
                old.readersByName.containsKey(
                    event.reader,
                )
            } ?: State.HasReaders(
                config = old.config,
                readers = old.readers + ConnectionState.Disconnected(
                    id = event.reader,
                    config = event.data,
                ),
                readersByName = old.readersByName + (
                    event.reader to readerFactory(
                        event.reader,
                        event.data,
                        event.token,
                    )
                    ),
            )

            is ReaderEvent.ReaderStateChanged -> {
                val newReader = event.reader

                var updatedReaders = removeReader(old.readers, newReader)
                var updatedReaderMap = old.readersByName

                // A keep-alive disconnect of a reader that is not verified-only removes the reader
                // from both the list and the map. Any other state change only replaces the
                // reader's list entry.
                if (newReader is ConnectionState.Disconnected && newReader.keepAlive && !newReader.config.capabilities.getVerifiedOnly()) {
                    updatedReaderMap = old.readersByName.filterKeys {
                        it != newReader.id
                    }
                    updatedReaders = old.readers.filterNot { it.id == newReader.id }
                }

                // If a single reader A is dropped this way, the map becomes empty and the result
                // is Empty. mutate then aborts A.
                if (updatedReaderMap.isEmpty()) {
                    State.Empty(old.config)
                } else {
                    State.HasReaders(
                        config = old.config,
                        readers = updatedReaders,
                        readersByName = updatedReaderMap,
                    )
                }
            }

            is ReaderEvent.Stop -> State.Paused(old.config)
            is ReaderEvent.ProfileStateChanged -> when {
                event.config == null -> State.NoUserProfile
                // A different user UUID starts a full reload: mutate disconnects all readers and
                // posts a restore. For the same user, the readers are kept and only the config is
                // replaced.
                event.config.userInfo.userUUID != old.config.userInfo.userUUID -> State.Loading(
                    event.config,
                )
                else -> State.HasReaders(
                    config = event.config,
                    readers = old.readers,
                    readersByName = old.readersByName,
                )
            }

            is ReaderEvent.Forget -> {
                // event.token is used as the reader id. An unknown id, or a reader that is
                // verified-only, leaves the state unchanged.
                val forgottenReader = old.readers.firstOrNull { it.id == event.token }

                when {
                    forgottenReader == null -> old
                    forgottenReader.config.capabilities.getVerifiedOnly() -> old
                    else -> {
                        val updatedReaderMap =
                            old.readersByName.filterKeys { it != event.token }
                        val updatedReaders = old.readers.filter { it.id != event.token }

                        // Forgetting the last reader leads to Empty rather than a HasReaders with
                        // no readers.
                        if (updatedReaderMap.isEmpty()) {
                            State.Empty(
                                config = old.config,
                            )
                        } else {
                            State.HasReaders(
                                config = old.config,
                                readers = updatedReaders,
                                readersByName = updatedReaderMap,
                            )
                        }
                    }
                }
            }

            else -> throw InvalidActionError(old, event)
        }

    /**
     * Start leads to NoUserProfile. A non-null profile before Start leads to Paused with that
     * config. Every other event is ignored.
     */
    private fun reduceIdle(old: State.Initial, event: ReaderEvent) = when (event) {
        is ReaderEvent.Start -> State.NoUserProfile
        is ReaderEvent.ProfileStateChanged -> event.config?.let {
            State.Paused(it)
        } ?: old

        else -> old
    }

    private fun reduceConnected(old: State.Loading, event: ReaderEvent): State =
        when (event) {
            is ReaderEvent.RestoreReaders -> when {
                // A restore whose config hashes differ from those of this load is stale and is
                // ignored.
                !sameConfig(
                    oldConfig = old.config,
                    newConfig = event.config,
                ) -> old

                else -> event.readers.filter { (_, config) ->
                    old.config.transactionConfig.supportedReaders.any { config.model.matchesTag(it) }
                }.map { (readerId, readerInfo) ->
                    ConnectionState.Disconnected(
                        id = readerId,
                        config = readerInfo,
                    )
                }.let { readers ->
                    if (readers.isEmpty()) {
                        // If no stored reader is supported, the result is Empty, and mutate starts
                        // no connections.
                        State.Empty(
                            config = old.config,
                        )
                    } else {
                        State.HasReaders(
                            config = old.config,
                            readers = readers,
                            readersByName = readers.associate {
                                // Restored readers get their listener from configFactory, while
                                // readers added by Save use the event's token.
                                it.id to readerFactory(it.id, it.config, configFactory(it.id, it.config))
                            },
                        )
                    }
                }
            }

            // A state change of a reader that this loading dropped (queued before the reload ran) is ignored, as Empty ignores one.
            is ReaderEvent.ReaderStateChanged -> old

            is ReaderEvent.Stop -> State.Paused(old.config)
            is ReaderEvent.ProfileStateChanged -> when {
                event.config == null -> State.NoUserProfile
                // A profile with matching hashes keeps the current load. A different one replaces
                // it, and mutate then posts a new restore.
                sameConfig(
                    oldConfig = old.config,
                    newConfig = event.config,
                ) -> old

                else -> State.Loading(event.config)
            }

            else -> throw InvalidActionError(old, event)
        }

    /**
     * Stop leads to Initial, and a non-null profile starts a Loading. A null profile and all other
     * events are ignored.
     */
    private fun reduceDisabled(
        old: State.NoUserProfile,
        event: ReaderEvent,
    ): State =
        when (event) {
            is ReaderEvent.Stop -> State.Initial
            is ReaderEvent.ProfileStateChanged -> event.config?.let {
                State.Loading(config = it)
            } ?: old

            else -> old
        }

    /**
     * Start begins loading with the stored config. A profile update replaces the config, and a
     * null profile leads back to Initial.
     */
    private fun reduceReady(
        old: State.Paused,
        event: ReaderEvent,
    ): State =
        when (event) {
            is ReaderEvent.Start -> State.Loading(old.config)
            is ReaderEvent.ProfileStateChanged -> event.config?.let {
                State.Paused(config = it)
            } ?: State.Initial

            else -> old
        }
}
