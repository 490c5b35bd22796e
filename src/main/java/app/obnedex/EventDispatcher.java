/*
 * Maps event names to action executors for one domain. At construction, each enabled event whose
 * action lists this domain gets an executor from the factory. trigger then runs the executor
 * registered under the given name, and returns false when there is none.
 */
package app.obnedex;

import actions.ActionFactory;

import com.cyridor.common.data.obnedex.ObneDex;
import com.cyridor.common.data.obnedex.ObneDexAction;
import com.cyridor.common.data.obnedex.ObneDexConfig;
import com.cyridor.common.obnedex.executor.ActionExecutor;
import com.cyridor.common.obnedex.executor.ActionResultHandler;

import java.util.HashMap;
import java.util.Map;

public class EventDispatcher {
	private final String domain;
	final Map<String, ActionExecutor> executors = new HashMap<String, ActionExecutor>();
	final ActionFactory			factory;
	
	public EventDispatcher(String domain, ActionFactory factory, ObneDexConfig cfg) {
		this.domain = domain;
		this.factory = factory;
		loadActions(cfg);
	}
	
	/**
	 * Does not clear the map, so a second call adds to it. An event name that appears twice keeps
	 * the later executor. Actions with null domains, and factory calls that return null, are
	 * skipped.
	 */
	public void loadActions(ObneDexConfig cfg) {
		
		for(ObneDex a : cfg.events) {
			
			if (a.enabled == false) {
				continue;
			}
			
			ObneDexAction action = a.action;
			
			if (action.domains != null && action.domains.contains(domain)) {
				ActionExecutor exec = this.factory.create(action.type, action.data);
				if (exec != null) {
					this.executors.put(a.event_name, exec);
				}
			}
		}
	}
	
	public boolean hasExecutor(String event_name) {
		return this.executors.containsKey(event_name);
	}
	
	public boolean trigger(String event_name, String data, ActionResultHandler handler) {
		ActionExecutor exec = this.executors.get(event_name);
		return (exec != null) ? exec.trigger(event_name, data, handler) : false;
	}
	
	
	
	
}
