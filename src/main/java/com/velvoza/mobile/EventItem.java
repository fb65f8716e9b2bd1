package com.velvoza.mobile;

import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class EventItem {
	
	/**
	 * Read once at class load, so later device time zone changes do not reach getTimeText or
	 * getDateText.
	 */
	private static TimeZone timeZone = TimeZone.getDefault();
	
	public String id = "";
	public String title = null;
	public String subtitle = "";
	public String summary = "";
	public String details = "";
	public ArrayList<ConfigItem> items = new ArrayList<ConfigItem>();

	public ArrayList<ConfigItem> extraItems = new ArrayList<ConfigItem>();

	public static class EventItemGroup extends EventItem {
		
		public String label = "";
		public ArrayList<ConfigItem> groupItems = new ArrayList<ConfigItem>();
	}

	/**
	 * An access control door: title its id, subtitle its name, summary and details its system's
	 * name and id, label its type; groupItems, extraItems and items its categories, commands and
	 * related cameras.
	 */
	public static class AccessControlDoor extends EventItemGroup {
	}
	
	public static class TimedEventItem extends EventItem {
		
		public String source = "";
		public String camera = "";
		public String type = "";
		public long timestamp = 0;
		
		/**
		 * Get a text representation for the timestamp.
		 */
		public String getTimeText() {
			// A new DateFormat per call, since instances are not thread-safe to share; timestamp
			// is milliseconds since the epoch, as Date expects.
			DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			dateFormat.setTimeZone(timeZone);
			Date date = new Date(timestamp);
			return dateFormat.format(date);
		}
		
		public String getDateText() {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			dateFormat.setTimeZone(timeZone);
			Date date = new Date(timestamp);
			return dateFormat.format(date);			
		}

		public String text = "";
		public ConfigItem item = null;

		public String message = "";
	}
}
