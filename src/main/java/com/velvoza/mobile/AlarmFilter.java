/*
 * Keeps an alarm exclude filter for the current server: two sets of UUID strings for the alarm
 * states and priorities the user turned off, plus a my-alarms-only flag. An item is enabled
 * exactly when its UUID string is absent, so an empty set shows everything. toJson and load
 * round-trip the three values under fixed keys. save first trims each set to the entries currently
 * offered, then attaches the filter to the current ServerInfo and writes that through ServerStore.
 */
package com.velvoza.mobile;

import android.content.Context;

import com.velvoza.mobile.AlarmStateEntry;
import com.velvoza.mobile.ux.DialogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmFilter {
	private boolean myAlarmsOnly = false;
	private Set<String> states = new HashSet<String>();
	private Set<String> priorities = new HashSet<String>();
	
	public AlarmFilter() {
		
	}
	
	public AlarmFilter(String filterAsJson) {
		
		load(filterAsJson);
	}
	
	public String toJson() {
		
		// Stays empty if building the JSON throws, so callers get "" rather than null.
		String result = "";
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("MY_ALARMS_ONLY", myAlarmsOnly);
			obj.put("ALARM_FILTER_STATES", new JSONArray(states));
			obj.put("ALARM_FILTER_PRIORITIES", new JSONArray(priorities));
			result = obj.toString();
		} 
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void load(String filterAsJson) {
		// The fields are reset before parsing, so a failure partway leaves only what was read
		// before it. For example, a missing ALARM_FILTER_PRIORITIES key keeps the flag and the
		// states but leaves priorities empty.
		myAlarmsOnly = false;
		states.clear();
		priorities.clear();
		
		// reconstruct filter from JSON
		try {
			JSONObject obj = new JSONObject(filterAsJson);
			myAlarmsOnly = obj.getBoolean("MY_ALARMS_ONLY");
			
			JSONArray statesArray = obj.getJSONArray("ALARM_FILTER_STATES");
			
			for (int i=0; i < statesArray.length(); ++i) {
				String str = statesArray.getString(i);
				// Empty strings are dropped, so they never count toward matchesCount.
				if (!str.isEmpty())
					states.add(str);
			}

			JSONArray priorityArray = obj.getJSONArray("ALARM_FILTER_PRIORITIES");
			
			for (int i=0; i < priorityArray.length(); ++i) {
				String str = priorityArray.getString(i);
				if (!str.isEmpty())
					priorities.add(str);
			}
		} 
		catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setStateEnabled(UUID item, boolean enabled) {
		if (enabled) {
			states.remove(item.toString());
		} else {
			states.add(item.toString());
		}
	}
	
	public void setPriorityEnabled(UUID item, boolean enabled) {
		if (enabled) {
			priorities.remove(item.toString());
		}else {
			priorities.add(item.toString());
		}
	}
	
	public String getStatesString() {
		
		return DialogUtils.joinStrings(states);
	}
	
	public String getPrioritiesString() {
		
		return DialogUtils.joinStrings(priorities);
	}

	public boolean isStateEnabled(UUID item) {
		
		// In the filter are the names excluded items stored.
		// The exclude filter is empty at first use.
		if (!states.contains(item.toString()))
		{
			return true;
		}
		else
		{
			return false;
		}		
	}
	
	public boolean isPriorityEnabled(UUID item) {
		
		// In the filter are the names excluded items stored.
		// The exclude filter is empty at first use.
		if (!priorities.contains(item.toString()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean getMyAlarmsOnly() {
		
		return myAlarmsOnly;
	}
	
	public void setMyAlarmsOnly(boolean myAlarmsOnly) {
		
		this.myAlarmsOnly = myAlarmsOnly;
	}

	public static AlarmFilter getInstance() {
		ServerInfo info = ConnectionManager.getCurrentServer();
		// Null when no server is current, so callers must check before use.
		AlarmFilter alarmFilter = null;
		if(info != null)
			alarmFilter = info.getAlarmFilter();
		return alarmFilter;
	}

	public void save(Context context, Map<String, List<AlarmStateEntry>> data) {
		if (data != null) {
			retainItems(data);
		}
		ServerInfo info = ConnectionManager.getCurrentServer();
		info.setAlarmFilter(this);
		// Without a context the filter is still attached to the in-memory server info; only the
		// write to the store is skipped.
		if(context == null)
			return;
		ServerStore serverStore = new ServerStore(context);
		serverStore.updateServer(info);
		serverStore.close();
	}

	private void retainItems(Map<String, List<AlarmStateEntry>> data) {
		// A missing key leaves that set untouched. Otherwise only the ids still listed survive:
		// excluded {a,b} against listed {b,c} keeps {b}.
		List<AlarmStateEntry> statesEntries = data.get("States");
		List<AlarmStateEntry> priorityEntries = data.get("Priorities");
		Set<String> enabledStates = new HashSet<>();
		Set<String> enabledPriorities = new HashSet<>();
		if (statesEntries != null) {
			for (AlarmStateEntry entry : statesEntries) {
				enabledStates.add(entry.getId().toString());
			}
			states.retainAll(enabledStates);
		}
		if (priorityEntries != null) {
			for (AlarmStateEntry entry : priorityEntries) {
				enabledPriorities.add(entry.getId().toString());
			}
			priorities.retainAll(enabledPriorities);
		}
	}

	public boolean matchesCount(Map<String, List<AlarmStateEntry>> data) {
		if (data == null)
			return false;
		int count = 0;
		List<AlarmStateEntry> statesEntries = data.get("States");
		List<AlarmStateEntry> priorityEntries = data.get("Priorities");
		if (statesEntries != null) {
			count += statesEntries.size();
		}
		if (priorityEntries != null) {
			count += priorityEntries.size();
		}
		// Compares how many ids are excluded with how many entries are listed. With 3 states and 2
		// priorities listed, 5 excluded ids gives true and 4 gives false.
		int fileterCount = states.size() + priorities.size();
		return fileterCount == count;
	}
}
