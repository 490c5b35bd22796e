package protocol;

/**
 * The wire protocol of one kind of external meter.
 */
public interface MeterProtocol {
    void stop();
}
