package phone;

/**
 * Identifies one call of a SIP backend (a PJSIP call id, or the platform call itself).
 */
public interface CallDescriptor {
    String getName();
}
