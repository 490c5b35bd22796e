package card.error

/** Reader error kinds; [ErrorState] marks a reader state that reports a reader error (the V2 machine leaves such states as they are). */
interface ReaderError {
    interface ErrorState : card.reader.ReaderState
}
