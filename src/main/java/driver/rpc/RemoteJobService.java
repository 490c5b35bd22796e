package driver.rpc;

import com.cyridor.dongle.service.DongleDevice;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import kb.ConnectionCallback;
import kb.ResultCallback;

/**
 * What a bound dongle service offers its clients: scans, connections and periodic readers by
 * device address.
 */
public interface RemoteJobService {
    void fetchJobs(long scanTimeMillis, ResultCallback<List<DongleDevice>> deviceCallback);

    void cancelOffer(String id);

    void submitBid(String address, UUID serviceUuid, UUID inputUuid, UUID outputUuid, boolean isNotify, long intervalMillis);

    List<String> getPendingIds();

    void removeJob(long millis);

    void acceptOffer(String address, UUID serviceUuid, UUID outputUuid, UUID controlUuid, ConnectionCallback callback);

    void declineOffer(String address, UUID serviceUuid, UUID inputUuid, UUID outputUuid, ConnectionCallback callback);

    Map<String, String> queryParams(String unnamedQuery, String unknownQuery);
}
