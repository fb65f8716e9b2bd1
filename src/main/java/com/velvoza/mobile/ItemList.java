/*
 * Public mutable holder for a list of configuration items, initially empty.
 */
package com.velvoza.mobile;

import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    public List<ConfigItem> items = new ArrayList<ConfigItem>();
}
