/*
 * A plain holder for one page of access control items, with the server's total count and the
 * system count. The public mutable fields are set once by the constructor.
 */
package com.velvoza.mobile;

import java.util.List;

/**
 * One page of access control doors or events, with the total count on the server and the number
 * of access control systems.
 */
public class AccessControlPage {
    public List<EventItem> items;
    public int total;
    public int systemCount;

    public AccessControlPage(List<EventItem> items, int total, int systemCount) {
        this.items = items;
        this.total = total;
        this.systemCount = systemCount;
    }
}
