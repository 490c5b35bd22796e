package card.reader

/** Reader states the configuration tracker reports on: a configuration under way, and one finished. */
interface ReaderConfigEvent : ReaderState {
    fun getCard(): CardReaderInfo

    interface ConfigurationProgress : ReaderConfigEvent

    interface ConfigurationFinished : ReaderConfigEvent
}
