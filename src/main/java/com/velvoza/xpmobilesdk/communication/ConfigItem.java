/*
 * Holds one parsed configuration item as a tree node. Its kind, name, folder and id are fixed in
 * the constructor. Properties are filled through putProperty, and children are added through
 * addChild.
 */
package com.velvoza.xpmobilesdk.communication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One configuration item of a response (an {@code <Item>} of {@code <Items>}): its kind (name),
 * its user-visible name (type), the folder it sits in, its id, its properties and its children.
 * Callers compare the kind ("View", "Camera", "Alarm", …) with getName() and show getType().
 */
public class ConfigItem implements Serializable {

    private final String name;
    private final String type;
    private final String folder;
    private final UUID id;
    private final HashMap<String, String> properties = new HashMap<String, String>();
    private final List<ConfigItem> children = new ArrayList<ConfigItem>();

    public ConfigItem(String name, String type, String folder, UUID id) {
        this.name = name;
        this.type = type;
        this.folder = folder;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * getUuid and getId both return the same id.
     */
    public UUID getUuid() {
        return id;
    }

    public UUID getId() {
        return id;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Returns the live map, so a caller's changes alter this item.
     */
    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void addChild(ConfigItem child) {
        children.add(child);
    }

    /**
     * Returns the live list; adding to it is the same as addChild.
     */
    public List<ConfigItem> getChildren() {
        return children;
    }

    public String toString() {
        // Prints only the number of children, so it does not walk the tree.
        return "ConfigItem[" + name + ", " + type + ", " + id + ", " + properties + ", children: " + children.size() + "]";
    }
}
