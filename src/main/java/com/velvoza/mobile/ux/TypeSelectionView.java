/*
 * A radio-button choice between two user kinds that maps the checked button to the value
 * "ActiveDirectory" or "Basic" and to a localized label. init inflates the layout into this view
 * and passes each check change to the registered listener, and setUserType checks the matching
 * button from a stored value.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velvoza.mobile.R;

public final class TypeSelectionView extends ConstraintLayout {

   private View mRootView;
    private RadioGroup mRadioGroup;
    private UserTypeListener listener;

    public interface UserTypeListener {
        void onUserTypeSelected(String userType);
    }

    public TypeSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TypeSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this, so the radio group and its change hook exist before any getter
     * or setUserType runs.
     */
    private void init(Context context) {
        // Load the layout
        mRootView = View.inflate(context, R.layout.type_selection_layout, this);

        mRadioGroup = mRootView.findViewById(R.id.radio_group);

        // The listener is read when the event fires, so setListener may come after construction;
        // check calls made by setUserType also notify it.
        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (listener != null) {
                listener.onUserTypeSelected(getSelectedUserType());
            }
        });
    }

    /**
     * Any state other than the Windows button, including no button checked, yields "Basic".
     */
    public String getSelectedUserType() {
        int checkedId = mRadioGroup.getCheckedRadioButtonId();

        if (checkedId == R.id.radio_windows_user) {
            return "ActiveDirectory";
        } else {
            return "Basic";
        }
    }

    public String getSelectedUserTypeLabel() {
        int checkedId = mRadioGroup.getCheckedRadioButtonId();

        if (checkedId == R.id.radio_windows_user) {
            String textWindowsUser = getResources().getString(R.string.windows_user_text);
            return textWindowsUser;
        } else {
            String textBasicUser = getResources().getString(R.string.basic_user_text);
            return textBasicUser;
        }
    }

    public void setListener(UserTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Values other than the two known ones leave the current selection unchanged.
     */
    public void setUserType(String userType) {
        if ("ActiveDirectory".equals(userType)) {
            mRadioGroup.check(R.id.radio_windows_user);
        } else if ("Basic".equals(userType)) {
            mRadioGroup.check(R.id.radio_basic_user);
        }
    }
}
