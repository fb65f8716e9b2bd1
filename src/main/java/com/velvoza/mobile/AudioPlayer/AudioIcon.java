/*
 * Shows a speaker toggle button in one of three modes and keeps its image, tag and accessibility
 * description in step with an on/off flag. Each constructor registers the button as its own click
 * listener, so a tap runs handleClick. In the enabled mode a tap reads the tag to see which image
 * is showing, flips audioOn to the other state, and calls refreshIcon. refreshIcon only swaps the
 * image when the optional AudioIconCallback agrees. setAudioStateExplicitly skips both the mode
 * check and the callback.
 */
package com.velvoza.mobile.AudioPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.DialogUtils;

public class AudioIcon extends AppCompatImageButton implements View.OnClickListener
{
    /**
     * ENABLED_STATE lets taps and setAudioState toggle audio. DISABLED_STATE ignores taps.
     * INSUFFICIENT_RIGHTS_STATE answers a tap with a toast.
     */
    public enum IconState
    {
        ENABLED_STATE,
        DISABLED_STATE,
        INSUFFICIENT_RIGHTS_STATE
    }

    /**
     * Requested audio state. It can differ from the image shown when the callback refuses the
     * change in refreshIcon.
     */
    protected boolean audioOn = false;
    /**
     * While this is null, refreshIcon never changes the image, tag or description.
     */
    private AudioIconCallback callbackContext = null;
    private IconState iconState = IconState.ENABLED_STATE;
    private String offDescription;
    private String onDescription;
    private String disabledDescription;
    private String insufficientRightsDescription;

    /**
     * Every constructor hands this object to super.setOnClickListener, so clicks reach onClick
     * here and start in the off description.
     */
    public AudioIcon(Context context) {
        super(context);
        initDescriptions();
        super.setOnClickListener(this);
        setContentDescription(offDescription);
    }

    public AudioIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initDescriptions();
        super.setOnClickListener(this);
        setContentDescription(offDescription);
    }

    public AudioIcon(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        super.setOnClickListener(this);
        initDescriptions();
        setContentDescription(offDescription);
    }

    /**
     * Loads the localized descriptions from the view's context. It must run before any of the
     * fields is passed to setContentDescription.
     */
    protected void initDescriptions() {
        offDescription = getContext().getString(R.string.content_desc_icon_audio_off);
        onDescription = getContext().getString(R.string.content_desc_audio_on);
        disabledDescription = getContext().getString(R.string.content_desc_audio_disabled);
        insufficientRightsDescription = getContext().getString(R.string.content_desc_audio_disabled);
    }

    public AudioIconCallback getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(AudioIconCallback callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * Picks the image from audioOn and asks the callback for permission. For example, with audioOn
     * true and canTurnAudioOn false, the old image, tag and description stay as they were.
     */
    public void refreshIcon() {
        if (audioOn) {
            if (callbackContext != null && callbackContext.canTurnAudioOn()) {
                setImageResource(R.drawable.speaker_shadow_on_selector);
                // The drawable id is stored as the tag because handleClick reads it back to tell
                // which image is currently shown.
                setTag(R.drawable.speaker_shadow_on_selector);
                setContentDescription(onDescription);
            }
        } else {
            if (callbackContext != null && callbackContext.canTurnAudioOff()) {
                setImageResource(R.drawable.speaker_shadow_off_selector);
                setTag(R.drawable.speaker_shadow_off_selector);
                setContentDescription(offDescription);
            }
        }
        // Replacing the drawable state with a non-pressed one keeps the selector from staying in
        // its pressed look after the tap.
        setImageState(new int[] { -android.R.attr.state_pressed, }, false);
        invalidate();
    }

    /**
     * Entering ENABLED_STATE forces audio off and shows the off image. The other two states leave
     * audioOn and the tag untouched.
     */
    public void setIconState(IconState newState) {
        iconState = newState;

        switch (iconState) {
            case ENABLED_STATE:
                setContentDescription(offDescription);
                setImageResource(R.drawable.speaker_shadow_off_selector);
                audioOn = false;
                break;
            case DISABLED_STATE:
                setContentDescription(disabledDescription);
                setImageResource(R.drawable.ic_audio_disabled);
                break;
            case INSUFFICIENT_RIGHTS_STATE:
                setContentDescription(insufficientRightsDescription);
                setImageResource(R.drawable.speaker_denied_selector);
                break;
        }
    }

    /**
     * The toggle follows the tag, not audioOn. A null tag or the off image means audio turns on;
     * any other id means it turns off. On a fresh icon the first tap therefore asks for on.
     */
    public void handleClick() {
        if (iconState == IconState.ENABLED_STATE) {
            if (getTag() == null || ((Integer) getTag()).intValue() == R.drawable.speaker_shadow_off_selector) {
                audioOn = true;
            }
            else {
                audioOn = false;
            }

            refreshIcon();

        } else if (iconState == IconState.INSUFFICIENT_RIGHTS_STATE) {
            DialogUtils.makeToast(this.getContext(), this.getResources().getString(R.string.msg_insufficient_rights), Toast.LENGTH_SHORT).show();
        }
    }

    public void onClick(View v) {
        handleClick();
    }

    /**
     * Outside ENABLED_STATE the request is ignored and audioOn is forced to false.
     */
    public void setAudioState(boolean audioState) {
        if (iconState == IconState.ENABLED_STATE) {
            this.audioOn = audioState;
            refreshIcon();
        }
        else {
            this.audioOn = false;
            Logger.debug("Audio Icon", "Trying to change the state of the icon but it is disabled so the call is disregarded");
        }
    }

    /**
     * Sets image, tag and description directly, without checking iconState or the callback.
     */
    public void setAudioStateExplicitly(boolean audioState) {
        this.audioOn = audioState;

        if (audioOn) {
            setImageResource(R.drawable.speaker_shadow_on_selector);
            setTag(R.drawable.speaker_shadow_on_selector);
            setContentDescription(onDescription);
        } else {
            setImageResource(R.drawable.speaker_shadow_off_selector);
            setTag(R.drawable.speaker_shadow_off_selector);
            setContentDescription(offDescription);
        }
    }

    public boolean getAudioState() {
        return audioOn;
    }

    public IconState getIconState() {
        return this.iconState;
    }
}
