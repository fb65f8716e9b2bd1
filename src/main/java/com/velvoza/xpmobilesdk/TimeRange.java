/*
 * Holds a start and end time in milliseconds, always ordered so start is not after end, and orders
 * ranges by their start for sorting. Every range built here has type RECORD.
 */
package com.velvoza.xpmobilesdk;

import java.util.TimeZone;

/**
 * Class helps use combined time ranges like records, sequences and motions from the server
 * 
 */
public class TimeRange implements Comparable<Object>{
    private long start;
    private long end;
    private static TimeZone defaultZone = TimeZone.getDefault();
    private TimeRangeTypes.RangeType type;
    
    
    /**
     * Method helps with sorting the different TimeRange objects
     */
    public int compareTo(Object object){
        TimeRange range = (TimeRange) object;
        return compareRange(range);        
    }
    
    public TimeRange(long _start, long _end)
    {
        // Reversed bounds are swapped rather than rejected: (500, 200) becomes start 200, end 500.
        if (_start > _end)
        {
            long _s = _start;
            start = _end;
            end = _s;
        }
        else
        {
            start = _start;
            end = _end;
        }
        type = TimeRangeTypes.RangeType.RECORD;
    }
    
    /**
     * Starting time in milliseconds
     * @return
     */
    public long getStart()
	{
		return start;
	}
    
    public TimeRangeTypes.RangeType getType()
    {
        return type;
    }
    
    /**
     * Method decides the order sequence among TimeRange objects.
     */
    public int compareRange(TimeRange otherRange)
    {
        // Non-RECORD types are refused with ClassCastException; the constructor only ever sets
        // RECORD.
        if (getType() != TimeRangeTypes.RangeType.RECORD || otherRange.getType() != TimeRangeTypes.RangeType.RECORD)
            throw new ClassCastException();
        // Later starts sort first: a start of 300 against another of 100 gives -200 and returns
        // -1, so a sorted list runs from newest to oldest.
        long lIntvDiff = otherRange.getStart() - getStart();
        if (lIntvDiff < 0)
            return -1;
        if (lIntvDiff > 0)
            return 1;
        else
            return 0;
    }
}
