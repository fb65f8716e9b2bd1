/*
 * Wraps one optional ConfigItem as an audio source. The id is the item's UUID string, the device
 * list holds at most that one item, and equality and hashing follow the id alone.
 */
package com.velvoza.mobile.AudioPlayer;

import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio device (camera microphone or speaker) that the player requests a stream for. A null
 * item gives a source without devices.
 */
public class AudioSource {
    private final ConfigItem item;

    public AudioSource(ConfigItem item) {
        this.item = item;
    }

    public String getId() {
        return item != null && item.getUuid() != null ? item.getUuid().toString() : null;
    }

    public List<ConfigItem> getDevices() {
        // Builds a new list on each call, so callers may change it without affecting the source.
        List<ConfigItem> devices = new ArrayList<ConfigItem>();
        if (item != null) {
            devices.add(item);
        }
        return devices;
    }

    /**
     * A "Live" property of "No" means the user may not listen to the device.
     */
    public boolean hasRights() {
        return item != null && !"No".equals(item.getProperty("Live"));
    }

    @Override
    public boolean equals(Object other) {
        // A source with no id equals no other source, not even itself, because a null id returns
        // false before any comparison.
        return other instanceof AudioSource && getId() != null && getId().equals(((AudioSource) other).getId());
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which stays consistent with equals because such sources are never
        // equal to anything.
        return getId() != null ? getId().hashCode() : 0;
    }
}
