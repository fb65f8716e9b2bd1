/*
 * Holds the one kind of server time range, RECORD, as a nested enum.
 */
package com.velvoza.xpmobilesdk;

/**
 * Kinds of time ranges the server reports (TimeRange).
 */
public class TimeRangeTypes {
    public enum RangeType {
        RECORD
    }
}
