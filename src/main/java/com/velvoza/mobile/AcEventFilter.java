package com.velvoza.mobile;

import android.content.Context;

import com.velvoza.mobile.ux.DialogUtils;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exclude filter over event state ids: the set holds the ids the user turned off, so an empty set
 * means every state is enabled.
 */
public class AcEventFilter {
	
	private Set<String> states = new HashSet<String>();

	public AcEventFilter() {
		
	}
	
	public AcEventFilter(String filterAsJson) {
		
		load(filterAsJson);
	}
	
	public String getStatesString() {
		
		return DialogUtils.joinStrings(states);
	}
	
	/**
	 * Written as {"AC_EVENT_FILTER_STATES": [...]}; on a JSON failure an empty string is returned,
	 * which load() reads as no filter.
	 */
	public String toJson() {
		
		String result = "";
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("AC_EVENT_FILTER_STATES", new JSONArray(states));
			result = obj.toString();
		} 
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Clears first, so null or empty input leaves an empty filter; a parse error keeps whatever
	 * entries were read before it.
	 */
	public void load(String filterAsJson) {
		
		states.clear();
		
		if (filterAsJson == null || filterAsJson.isEmpty())
			return;
		
		// reconstruct filter from JSON
		try {
			JSONObject obj = new JSONObject(filterAsJson);
			JSONArray statesArray = obj.getJSONArray("AC_EVENT_FILTER_STATES");
			
			for (int i=0; i < statesArray.length(); ++i) {
				String state = statesArray.getString(i);
				// Empty ids are dropped so they never count in matchesCount.
				if (!state.isEmpty())
					states.add(state);
			}
		} 
		catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static AcEventFilter get() {
		
		return ConnectionManager.getCurrentServer().getAcEventFilter();
	}

	/**
	 * Prunes stale ids, then stores the filter in the current server's info and persists it; a
	 * current server must exist.
	 */
	public void save(Context context, List<ConfigItem> configItems) {
		
		if (configItems != null) {
			retainItems(configItems);
		}
		ServerInfo info = ConnectionManager.getCurrentServer();
		info.setAcEventFilter(this);
		ServerStore serverStore = new ServerStore(context);
		serverStore.updateServer(info);
		serverStore.close();
	}
	
	/**
	 * Get the include state of a state
	 * @param item
	 * @return true if include state is enabled for the item, false otherwise
	 */
	public boolean isEnabled(UUID item) {
		
		// In the filter are the names excluded items stored.
		// The exclude filter is empty at first use.
		if (!states.contains(item.toString())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Set or unset the include state (remove from the exclude filter if we want the event).
	 * @param item
	 * @param includeState
	 */
	public void setEnabled(UUID item, boolean includeState) {
		if (includeState) {
			states.remove(item.toString());
		} else {
			states.add(item.toString());
		}
	}
	
	/**
	 * Keeps only ids still offered in configItems, so removed items neither linger nor skew
	 * matchesCount.
	 */
	private void retainItems(List<ConfigItem> configItems) {
		Set<String> enabledGuids = new HashSet<>();
		if (configItems != null) {
			for (ConfigItem item : configItems) {
				enabledGuids.add(item.getId().toString());
			}
			states.retainAll(enabledGuids);
		}
	}
	
	/**
	 * True when the excluded count equals the item count, e.g. 3 items and 3 ids; after
	 * retainItems this means every item is off.
	 */
	public boolean matchesCount(List<ConfigItem> configItems) {
		
		if (configItems != null) {
			return configItems.size() == states.size();
		}
		return false;
	}
}
