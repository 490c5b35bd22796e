package network;

/** Where network traffic is counted from; each snapshot counts from the moment it was made. */
public interface TrafficSource {
    TrafficSnapshot createSnapshot();
}
