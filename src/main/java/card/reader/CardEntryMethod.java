/*
 * Records how a card reached the reader; isPresented is true only for inserted, swiped and
 * contactless reads.
 */
package card.reader;

public enum CardEntryMethod {
    Unknown,
    NotPresented,
    CardInserted,
    CardSwiped,
    CtlsCardRead;


    public final boolean isPresented() {
        return this != Unknown && this != NotPresented;
    }
}
