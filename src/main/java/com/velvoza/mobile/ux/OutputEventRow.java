/*
 * Holds one display row for the outputs and events list: a type code, the trigger passed on when
 * the row is activated, the shown name and whether activation is allowed. The one-argument
 * constructor leaves the type at TYPE_GROUP, with no trigger and activation off.
 */
package com.velvoza.mobile.ux;

public class OutputEventRow {
	public final static int TYPE_HEADER = 0;
	public final static int TYPE_GROUP = 1;
	public final static int TYPE_OUTPUT = 2;
	public final static int TYPE_EVENT = 3;
	
	private int type = TYPE_GROUP;
	private String trigger = null;
	private String name = null;
	private boolean activatable;
	
	public OutputEventRow(int type, String trigger, String name, boolean activatable) {		
		this.trigger = trigger;
		this.name = name;
		this.type = type;
		this.activatable = activatable;
	}
	
	public OutputEventRow(String name) {
		this.name = name;
	}
	
	public boolean isActivatable() {
		return activatable;
	}

	public String getTrigger() {
		return trigger;
	}
	
	public String getName() {
		return name;
	}
	
	public int getType() {
		return type;
	}
	
	public boolean isGroup() {
		return type == TYPE_GROUP;
	}
	
	public boolean isHeader() {
		return type == TYPE_HEADER;
	}
}
