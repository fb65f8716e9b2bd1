/*
 * Single-method listener that receives the Command produced by an operation once it finishes.
 */
package com.velvoza.xpmobilesdk.callbacks;

import com.velvoza.xpmobilesdk.communication.Command;

/**
 * This API sends result of the operation performed
 * @param cmd - Command object containing the data
 */
public interface CommandCallback {
    public void onCommand(Command cmd);
}
