package api;

import model.ChatSettings;
import commands.ApiCommand;
import json.JsonObject2;
import net.ApiContext;
import net.ResponseCallback;
import server.api.DispatchApi;

/**
 * The session's dispatch requests about the vehicle's whereabouts: the vehicles it may drive, the
 * company's extras (vehicle infos, cached with their timestamp) and the answer to a presence check.
 */
public class LocationApi extends DispatchApi {
    public LocationApi(ApiContext context) {
        super(context);
    }

    public void getAvailableVehicleInfos(int companyId, ResponseCallback callback) {
        get(ApiCommand.GET_AVAILABLEVEHICLEINFOS.path, new JsonObject2().put("cid", companyId), callback, null);
    }

    public void getCompanyExtras(ChatSettings session, long ts, ResponseCallback callback) {
        get(ApiCommand.GET_COMPANYEXTRAS.path, new JsonObject2().put("cid", session.companyId).put("ts", ts), callback, null);
    }

    /** The driver's answer to a presence check: event id and whether on site. */
    public void sendLocationUpdate(long eventId, boolean onSite, ResponseCallback callback, Object tag) {
        post(ApiCommand.POST_CONFIRMPRESENCE.path, new JsonObject2().put("id", eventId).put("on_site", onSite ? 1 : 0), callback, tag);
    }
}
