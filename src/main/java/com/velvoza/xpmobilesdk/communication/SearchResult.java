/*
 * Holds one investigation or export as the server lists it, as a record whose getters list screens
 * read. Read each getter by its body: getLocation returns createdBy, getPath returns state,
 * getStatus returns progress, and getCreated, getUpdated and getEndTime return startTime, endTime
 * and modifiedAt. The children are split two ways. A child named Camera, in any letter case, goes
 * to getCameras, and every other child goes to getExports, so the two lists together hold each
 * child exactly once.
 */
package com.velvoza.xpmobilesdk.communication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One investigation or export as listed by the server. The ids map holds the export package ids
 * by kind (DbExportId, AviExportId, …, plus PackageType/PackageSize for older exports); the
 * children are the item's cameras and exports.
 */
public class SearchResult implements Serializable {

    private final UUID uuid;
    private final String name;
    private final String createdBy;
    private final String state;
    private final String status;
    private final int progress;
    private final long createdAt;
    private final long modifiedAt;
    private final long startTime;
    private final long endTime;
    private final HashMap<String, String> ids;
    private final List<ConfigItem> children;

    public SearchResult(UUID uuid, String name, String createdBy, String state, String status, int progress,
                        long createdAt, long modifiedAt, long startTime, long endTime,
                        HashMap<String, String> ids, List<ConfigItem> children) {
        this.uuid = uuid;
        this.name = name;
        this.createdBy = createdBy;
        this.state = state;
        this.status = status;
        this.progress = progress;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
        this.startTime = startTime;
        this.endTime = endTime;
        // Kept by reference rather than copied, so getProperties hands out the caller's own map
        // and edits on either side are shared.
        this.ids = ids;
        // A null list becomes an empty one, so getCameras and getExports never meet null and then
        // return empty lists.
        this.children = children != null ? new ArrayList<ConfigItem>(children) : new ArrayList<ConfigItem>();
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /** Who created it. */
    public String getLocation() {
        return createdBy;
    }

    /** The state: InProgress, Imported, Old, … */
    public String getPath() {
        return state;
    }

    /** Progress of the export in percent. */
    public int getStatus() {
        return progress;
    }

    /** Start of the recorded range (ms). */
    public long getCreated() {
        return startTime;
    }

    /** End of the recorded range (ms). */
    public long getUpdated() {
        return endTime;
    }

    /** Time of the last change (ms); lists are sorted by it, newest first. */
    public long getEndTime() {
        return modifiedAt;
    }

    public HashMap<String, String> getProperties() {
        return ids;
    }

    public List<ConfigItem> getCameras() {
        // Each call builds a fresh list, so changing the result never touches the stored children.
        List<ConfigItem> cameras = new ArrayList<ConfigItem>();
        for (ConfigItem child : children) {
            // Calling equalsIgnoreCase on the constant also handles a child whose name is null:
            // that child is not a camera and lands in getExports instead.
            if ("Camera".equalsIgnoreCase(child.getName())) {
                cameras.add(child);
            }
        }
        return cameras;
    }

    public List<ConfigItem> getExports() {
        List<ConfigItem> exports = new ArrayList<ConfigItem>();
        for (ConfigItem child : children) {
            if (!"Camera".equalsIgnoreCase(child.getName())) {
                exports.add(child);
            }
        }
        return exports;
    }
}
