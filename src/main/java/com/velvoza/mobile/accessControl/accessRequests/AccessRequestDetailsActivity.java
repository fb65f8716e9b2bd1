/*
 * Shows access request details by reusing the door details screen with an
 * AccessRequestDetailsFragment set as its content.
 */
package com.velvoza.mobile.accessControl.accessRequests;

import com.velvoza.mobile.accessControl.doors.DoorDetailsActivity;

import accessrequests.AccessRequestDetailsFragment;

public final class AccessRequestDetailsActivity extends DoorDetailsActivity {
    public AccessRequestDetailsActivity() {
        setContentFragment(new AccessRequestDetailsFragment());
    }
}
