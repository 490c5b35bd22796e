/*
 * Creates one Service2 for a single discovered service UUID.
 */
package bluetooth2;

import java.util.UUID;

public interface ServiceFactory {
    Service2 createService(UUID uuid);
}
