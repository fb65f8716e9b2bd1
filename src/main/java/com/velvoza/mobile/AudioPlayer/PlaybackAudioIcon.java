/*
 * Draws an audio icon whose image shows the selected source: 0 all sources, 1 microphone, 2
 * speaker, 3 off. A click in the enabled state sets audioOn from the selected source and calls
 * refreshIcon. When a callback context exists, refreshIcon either draws the source through
 * updateSourceIcon with notifyCallback raised, so the callback hears canTurnAudioOn or
 * canTurnAudioOff, or draws the off image. setAudioState forces source 3 whenever audio goes off.
 * setSelectedAudioSource only stores the value, so a redraw must follow it.
 */
package com.velvoza.mobile.AudioPlayer;

import android.content.Context;
import android.util.AttributeSet;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.DialogUtils;
import com.velvoza.mobile.ux.PlaybackActivity;

public final class PlaybackAudioIcon extends AudioIcon {
   private int selectedAudioSource;
   /**
    * True only while refreshIcon runs updateSourceIcon; a direct call to updateSourceIcon redraws
    * the icon without notifying the callback.
    */
   private boolean notifyCallback;
   /**
    * Prepended to every content description set here, so each label reads as this prefix followed
    * by the localized string.
    */
   private String iconPrefix;
   private boolean inPlaybackActivity;

   public PlaybackAudioIcon(Context ctx, AttributeSet attrs) {
      super(ctx, attrs);
      this.iconPrefix = "icon_";
      if (this.getContext() instanceof PlaybackActivity) {
         this.inPlaybackActivity = true;
      }

   }

   public PlaybackAudioIcon(Context ctx, AttributeSet attrs, int defStyleAttr) {
      super(ctx, attrs, defStyleAttr);
      this.iconPrefix = "icon_";
      if (this.getContext() instanceof PlaybackActivity) {
         this.inPlaybackActivity = true;
      }

   }

   public final int getSelectedAudioSource() {
      return this.selectedAudioSource;
   }
   @Override
   public void refreshIcon() {
      // Without a callback context the image and tag stay as they were; only the pressed state is
      // cleared and the view redrawn.
      if (this.getCallbackContext() != null) {
         if (this.getAudioState()) {
            this.notifyCallback = true;
            this.updateSourceIcon();
            // Reset right after the call, so the flag never stays raised outside refreshIcon.
            this.notifyCallback = false;
         } else {
            // Turning off here shows the off image without calling canTurnAudioOff.
            this.setContentDescription(this.iconPrefix + this.getContext().getString(R.string.content_desc_audio_off));
            this.setImageResource(R.drawable.ic_audio_off);
            // The tag holds the drawable id, so the image currently shown can be read back from
            // the view.
            this.setTag(R.drawable.ic_audio_off);
         }
      }

      // Clear the pressed state
      this.setImageState(new int[]{-android.R.attr.state_pressed}, false);
      this.invalidate();
   }

   @Override
   public void handleClick() {
      if (this.getIconState() == IconState.ENABLED_STATE) {
         // Any source other than 3 counts as on: source 1 gives audioOn true, source 3 gives
         // false, and refreshIcon then redraws from that state.
         this.audioOn = this.selectedAudioSource != 3;
         this.refreshIcon();
      } else if (this.getIconState() == IconState.INSUFFICIENT_RIGHTS_STATE) {
         DialogUtils.makeToast(this.getContext(), this.getResources().getString(R.string.msg_insufficient_rights), 0).show();
      }

   }

   // Source 0: all sources, 1: microphone, 2: speaker, 3: audio off
   public final void updateSourceIcon() {
      AudioIconCallback callback;
      // Sources 0 to 2 call canTurnAudioOn and 3 calls canTurnAudioOff, ignoring the returned value. Any
      // other value leaves the icon and tag unchanged.
      switch (this.selectedAudioSource) {
         case 0:
            if (this.notifyCallback) {
               callback = this.getCallbackContext();
               if (callback != null) {
                  callback.canTurnAudioOn();
               }
            }

            this.setContentDescription(this.iconPrefix + this.getContext().getString(R.string.content_desc_audio_source_all));
            this.setImageResource(R.drawable.ic_all_sources);
            this.setTag(R.drawable.ic_all_sources);
            break;
         case 1:
            if (this.notifyCallback) {
               callback = this.getCallbackContext();
               if (callback != null) {
                  callback.canTurnAudioOn();
               }
            }

            this.setContentDescription(this.iconPrefix + this.getContext().getString(R.string.content_desc_audio_source_microphone));
            this.setImageResource(R.drawable.ic_microphone);
            this.setTag(R.drawable.ic_microphone);
            break;
         case 2:
            if (this.notifyCallback) {
               callback = this.getCallbackContext();
               if (callback != null) {
                  callback.canTurnAudioOn();
               }
            }

            this.setContentDescription(this.iconPrefix + this.getContext().getString(R.string.content_desc_audio_source_speaker));
            this.setImageResource(R.drawable.ic_camera_speaker);
            this.setTag(R.drawable.ic_camera_speaker);
            break;
         case 3:
            if (this.notifyCallback) {
               callback = this.getCallbackContext();
               if (callback != null) {
                  callback.canTurnAudioOff();
               }
            }

            this.setContentDescription(this.iconPrefix + this.getContext().getString(R.string.content_desc_audio_off));
            this.setImageResource(R.drawable.ic_audio_off);
            this.setTag(R.drawable.ic_audio_off);
            break;
         default:
            break;
      }

   }

   @Override
   public void setAudioState(boolean audioOn) {
      // When enabled, turning off also selects source 3 so the source image matches the off state;
      // turning on keeps the last selected source, and refreshIcon redraws either way.
      if (this.getIconState() == IconState.ENABLED_STATE) {
         this.audioOn = audioOn;
         if (!audioOn) {
            this.selectedAudioSource = 3;
         }

         this.refreshIcon();
      } else {
         // Outside the enabled state audio is forced off with source 3, and nothing is redrawn
         // here.
         this.selectedAudioSource = 3;
         this.audioOn = false;
      }

   }

   /**
    * Stores any int unchecked and redraws nothing; call refreshIcon or updateSourceIcon afterwards
    * to show it.
    */
   public final void setSelectedAudioSource(int selectedAudioSource) {
      this.selectedAudioSource = selectedAudioSource;
   }
}
