/*
 * An immutable filter entry whose level string is parsed on every getValue call. A non-numeric
 * level therefore throws NumberFormatException there, not when the entry is built.
 */
package com.velvoza.mobile;

/**
 * One alarm state or priority of the server's alarm filters: its id, its (localized) name and its
 * level.
 */
public class AlarmStateEntry {
    private final String id;
    private final String name;
    private final String level;

    public AlarmStateEntry(String id, String name, String level) {
        this.id = id;
        this.name = name;
        this.level = level;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    /** The numeric state or priority that alarms carry (State, Priority). */
    public int getValue() { return Integer.parseInt(level); }

    /**
     * Adapters that show items through toString display the entry's name.
     */
    @Override
    public String toString() { return name; }
}
