/*
 * One shared instance keeps the latest camera array. setCameras replaces the reference without
 * copying, and hasCameras is false for null or empty.
 */
package com.velvoza.mobile.ux;

import com.velvoza.xpmobilesdk.communication.Command.ResultItem;

/**
 * Holds the camera list last loaded by a camera grid, so a tap can find a camera's name by its id.
 */
public class CameraSettings {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final CameraSettings instance = new CameraSettings();
    private ResultItem[] cameras;

    public static CameraSettings getInstance() {
        return instance;
    }

    public static void setCameras(ResultItem[] cameras) {
        instance.cameras = cameras;
    }

    public boolean hasCameras() {
        return cameras != null && cameras.length > 0;
    }

    public ResultItem[] getCameras() {
        return cameras;
    }
}
