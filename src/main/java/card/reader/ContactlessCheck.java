package card.reader;

public final class ContactlessCheck {

    public static final boolean isContactless(CardReaderInfo info) {
        // Both conditions must hold: a KSN size of exactly 12 and a software version code of at least
        // 16842752.
        return info.getDukptKsnSize() == 12 && info.getSoftware().getSoftwareVersionCode() >= 16842752L;
    }
}
