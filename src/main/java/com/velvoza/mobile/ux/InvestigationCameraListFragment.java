/*
 * Shows a grid of camera thumbnails for one investigation, taking the investigation id, time
 * window and display flags from the host activity's intent. Each cell asks the thumbnail loader
 * for one thumbnail over that window. A tap passes the same values, plus the camera's name, id and
 * position, to a preview activity. The loader is shut down on pause and restarted on resume, and
 * the map of requested cells is cleared at that point too.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.ArrayList;

public class InvestigationCameraListFragment extends AbstractCameraGridActivity {

    private String investigationId;
    private Long cameraStartTime;
    private Long cameraEndTime;
    private boolean showRecords;
    private boolean showLivePiP;

    public InvestigationCameraListFragment() {
    }

    public InvestigationCameraListFragment(String itemId, ArrayList<ConfigItem> items) {
        super(itemId, items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        investigationId = getActivity().getIntent().getStringExtra("InvestigationId");
        // Missing time extras read as 0, so a window with neither extra has length 0 and falls
        // back to the minimum duration below.
        cameraStartTime = getActivity().getIntent().getLongExtra("CameraStartTime", 0);
        cameraEndTime = getActivity().getIntent().getLongExtra("CameraEndTime", 0);
        showRecords = getActivity().getIntent().getBooleanExtra("CameraShowRecords", false);
        showLivePiP = getActivity().getIntent().getBooleanExtra("CameraShowLivePiP", false);
    }

    @Override
    protected void onCellUpdate(int position) {
        // Each cell is requested only once. The id returned by the loader is mapped to the cell's
        // position, so later updates of the same cell skip the request.
        if (!positionByCameraId.containsValue(position)) {

            long minDuration = 4000; //minimum duration
            // The window is at least 4000 ms: start 1000 and end 2500 give 1500, which is raised
            // to 4000.
            long myDuration = Math.max(cameraEndTime - cameraStartTime, minDuration);

            Long cameraId = thumbnailLoader.requestThumbnailAfter(cameras2.get(position).getUuid().toString(), cameraStartTime, myDuration, investigationId);
            positionByCameraId.put(cameraId, position);
        }
    }

    @Override
    protected void openCamera(String cameraName, String id, int cameraPosition) {
        Intent intent = new Intent(getActivity(), InvestigationCameraPreviewActivity.class);

        intent.setAction("android.intent.action.VIEW");

        intent.putExtra("InvestigationId", investigationId);
        intent.putExtra("CameraEndTime", cameraEndTime);
        intent.putExtra("CameraShowRecords", showRecords);
        intent.putExtra("CameraShowLivePiP", showLivePiP);

        intent.putExtra("CameraName", cameraName);
        intent.putExtra("CameraId", id);
        // The count is the number of grid cells, so the preview can place the current position
        // among them.
        intent.putExtra("CameraCount", cellViews.length);
        intent.putExtra("CameraCurrent", cameraPosition);

        intent.putExtra("CameraStartTime", cameraStartTime);

        intent.putExtra("DoNotKeepCurrentActivity", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    @Override
    public void loadCells() {
        super.loadCells();
    }

    @Override
    public void onPause() {
        super.onPause();
        thumbnailLoader.shutdown();
    }

    @Override
    public void onResume() {
        // Clearing before the restart means every position requests its thumbnail again on the
        // next cell update after resuming.
        positionByCameraId.clear();
        thumbnailLoader.restart();
        super.onResume();
    }
}
