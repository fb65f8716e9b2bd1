/*
 * Lets the owner of an AudioIcon allow or refuse each on/off image change.
 */
package com.velvoza.mobile.AudioPlayer;

public interface AudioIconCallback {

    public boolean canTurnAudioOn();
    public boolean canTurnAudioOff();
}
