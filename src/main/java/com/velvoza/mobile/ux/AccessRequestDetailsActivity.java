/*
 * Shows access request details in the door details screen through AccessRequestFragment.
 */
package com.velvoza.mobile.ux;

public class AccessRequestDetailsActivity extends DoorDetailsActivity {

    public AccessRequestDetailsActivity() {
        super();
        detailsFragment = new AccessRequestFragment();
    }
}
