/*
 * An image button that shows one of three location states by swapping its drawable and content
 * description together. The state field starts null, so the constructor's call to setNotAvailable
 * always applies. All three named setters route through setState, which skips the update when the
 * state is unchanged. isCenteredAvailable reports whether the centered state is current, and a
 * boolean setVisibility overload maps to the view visibility constants.
 */
package com.velvoza.mobile.map.location;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.velvoza.mobile.R;

public final class CenterLocationImageButton extends AppCompatImageButton {
    /**
     * Null only until initState runs in the constructor. After that it holds one of the three enum
     * values.
     */
    private LocationState state;

    public enum LocationState {
        LOCATION_AVAILABLE_NOT_CENTERED,
        LOCATION_AVAILABLE_CENTERED,
        LOCATION_NOT_AVAILABLE
    }
    public CenterLocationImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initState();
    }

    private final void initState() {
        setNotAvailable();
    }

    public final boolean isCenteredAvailable() {
        return state == LocationState.LOCATION_AVAILABLE_CENTERED;
    }

    public final void setCentered() {
        setState(LocationState.LOCATION_AVAILABLE_CENTERED);
    }

    public final void setNotCentered() {
        setState(LocationState.LOCATION_AVAILABLE_NOT_CENTERED);
    }

    public final void setNotAvailable() {
        setState(LocationState.LOCATION_NOT_AVAILABLE);
    }

    public final void setState(LocationState state) {
        // Repeated calls with the current state do nothing, so the image is not reloaded.
        if (this.state != state) {
            this.state = state;
            String description;
            // Passing null passes the comparison above, stores null in state, and then throws
            // NullPointerException at this switch.
            switch (state) {
                case LOCATION_AVAILABLE_NOT_CENTERED:
                    setImageResource(R.drawable.ic_map_center_location_available_not_centered);
                    description = "Available not centered";
                    break;
                case LOCATION_AVAILABLE_CENTERED:
                    setImageResource(R.drawable.ic_map_center_location_available_centered);
                    description = "Available centered";
                    break;
                case LOCATION_NOT_AVAILABLE:
                // Any unlisted value shares the not-available image and label.
                default:
                    setImageResource(R.drawable.ic_map_center_location_not_available);
                    description = "Not available";
                    break;
            }
            // The label is chosen in the same branch as the image, so the two always change
            // together.
            setContentDescription(description);
        }
    }

    public final void setVisibility(boolean visible) {
        // 0 and 8 are View.VISIBLE and View.GONE, so hiding removes the button from layout.
        setVisibility(visible ? 0 : 8);
    }
}
