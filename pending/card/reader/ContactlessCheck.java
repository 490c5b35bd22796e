package card.reader;

public final class ContactlessCheck {

    public static final boolean isContactless(CardReaderInfo info) {
        // Both conditions must hold: a KSN size of exactly 12 and a software toLong of at least
        // 16842752.
        return info.getDukptKsnSize() == 12 && info.getSoftware().toLong() >= 16842752L;
    }
}
