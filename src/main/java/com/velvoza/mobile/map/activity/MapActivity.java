/*
 * Hosts a MapFragment in fragment_container_root_layout. The fragment is built by
 * MapFragment.Companion.newInstance from the "SelectedCamera", "SelectedAlarm" and
 * "OpenedFromScreen" intent extras, and each extra reads as null when the intent is null. When a
 * new intent reaches the running activity, only its selected camera is pushed to the attached
 * MapFragment instances. The other two extras are not read again.
 */
package com.velvoza.mobile.map.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.LocalizedActivity;

import mapfragment.MapFragment;

import java.util.Iterator;

public final class MapActivity extends LocalizedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        FragmentTransaction assign = getSupportFragmentManager().beginTransaction();
        MapFragment.Companion companion = MapFragment.Companion;
        Intent intent = getIntent();
        String selectedCamera = intent != null ? intent.getStringExtra("SelectedCamera") : null;
        Intent intent2 = getIntent();
        String selectedAlarm = intent2 != null ? intent2.getStringExtra("SelectedAlarm") : null;
        Intent intent3 = getIntent();
        // Arguments are passed in camera, alarm, opened-from order.
        assign.p(R.id.fragment_container_root_layout, companion.newInstance(selectedCamera, selectedAlarm, intent3 != null ? intent3.getStringExtra("OpenedFromScreen") : null)).k();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Fragments of other types are skipped. If no MapFragment is attached, the new camera
        // value is dropped.
        Iterator<Fragment> iterator = getSupportFragmentManager().getFragments().iterator();
        while (iterator.hasNext()) {
            Fragment next = iterator.next();
            if (next instanceof MapFragment) {
                ((MapFragment) next).setSelectedCamera(intent != null ? intent.getStringExtra("SelectedCamera") : null);
            }
        }
    }
}
