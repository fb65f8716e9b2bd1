package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.ArrayList;

/**
 * Hosts the camera grid of an event/alarm (MultiCameraFragment) or of an investigation
 * (InvestigationCameraListFragment), chosen by the MultiCameraFragmentType extra. The cameras come
 * in the "RelatedCameras" Bundle extra.
 */
public class MultiCameraActivity extends BaseActivity implements CheckedListener {

    public enum CameraFragmentType {
        MultiCameraFragment_Events_or_Alarms,
        MultiCameraFragment_Investigations
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canvas_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        if (savedInstanceState != null) {
            return;
        }
        String title = getIntent().getStringExtra("MultiCameraTitle");
        Bundle data = getIntent().getBundleExtra("RelatedCameras");
        ArrayList<ConfigItem> cameras = data != null
                ? (ArrayList<ConfigItem>) data.getSerializable("RelatedCameras") : null;
        if (cameras == null) {
            cameras = new ArrayList<ConfigItem>();
        }

        AbstractCameraGridActivity fragment;
        if (getIntent().getSerializableExtra("MultiCameraFragmentType") == CameraFragmentType.MultiCameraFragment_Investigations) {
            fragment = new InvestigationCameraListFragment(title, cameras);
        } else {
            fragment = new MultiCameraFragment(title, cameras);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.grid_fragment, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChecked(boolean isChecked) {
    }
}
