/*
 * Serves user profiles by id from an in-memory map, fetching a missing one through DispatchApi and
 * caching it when the reply arrives. The caller's UserInfoCallback rides along as the request's
 * extra object, and this class, as the response callback, hands the parsed user or a failure back
 * to it. As a session listener it empties the map when events 2, 3 or 11 arrive and no session
 * remains.
 */
package app.jobs;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import java.util.ArrayList;
import java.util.HashMap;
import model.User;
import server.api.DispatchApi;
import net.ApiContext;
import net.ResponseCallback;
import commands.ApiCommand;

public class UserInfoCache implements ResponseCallback, SessionManager.StateListener {
	public interface UserInfoCallback {
		void onUserInfo(User user);
		void onFailed();
	}
	
	private HashMap<Integer, User> cache;
	private SessionManager session;
	private DispatchApi client;
	
	public UserInfoCache(ApiContext context, SessionManager session) {
		this.cache = new HashMap<>();
		this.client = new DispatchApi(context);
		this.session = session;
		
		session.addListener(this);
	}
	
	private void clearCache() {
		cache.clear();
	}
	
	/**
	 * A hit answers synchronously; a miss answers later from onResponse or onError, and two misses
	 * for one id both go to the server.
	 */
	public void getUserInfo(Integer userId, UserInfoCallback callback) {
		User user = cache.get(userId);
		if(user != null) {
			callback.onUserInfo(user);
		}
		else {
			ArrayList<Integer> ids = new ArrayList<>();
			ids.add(userId);
			client.getUserInfos(ids, this, callback);
		}
	}

	@Override
	public void onStateChanged(int event, Object extra) {
		switch(event) {
		case 2:
		case 3:
		case 11:
			if(!session.hasSession()) {
				clearCache();
			}
			break;
		}
	}

	@Override
	public int onError(String path, Object extra, int status) {
		if(path.equals(ApiCommand.GET_USERINFOS.path))
			if(extra instanceof UserInfoCallback) {
				((UserInfoCallback)extra).onFailed();
			}
		return status;
	}

	@Override
	public void onResponse(String path, Object extra, JsonObject2 response) {
		if(path.equals(ApiCommand.GET_USERINFOS.path)) {
			JsonArray2 userinfos;
			userinfos = response.getArray("userinfos");
			if(userinfos != null) {
				try {
					User user = new User();
					// Only the first element of "userinfos" is read, and it is stored under the id
					// it carries.
					user.load(userinfos.getObject(0));
					cache.put((int) user.id, user);
					((UserInfoCallback)extra).onUserInfo(user);
					return;
				} catch (JsonException e) {
					e.printStackTrace();
				}
			}
			((UserInfoCallback)extra).onFailed();
		}
	}
}
