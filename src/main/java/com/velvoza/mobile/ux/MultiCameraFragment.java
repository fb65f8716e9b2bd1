/*
 * Fills each cell of a camera grid with a thumbnail requested at one start time, and opens a
 * tapped cell in the single-camera preview at that same time. The start time is read from the host
 * activity's intent, defaulting to 0. positionByCameraId maps each thumbnail request id to its
 * cell index, so each cell is requested once.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.mobile.Logger;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.ArrayList;

public class MultiCameraFragment extends AbstractCameraGridActivity {
	private long startTime;
	
	public MultiCameraFragment(String name, ArrayList<ConfigItem> camsList) {
		super(name, camsList);
	}

	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);	

		this.startTime = getActivity().getIntent().getLongExtra("CameraStartTime", 0);
	}

	// Request video starting at the given start time.
	@Override
	protected void onCellUpdate(int idx) {
		// Values in the map are cell indices, so this scan finds cells whose request is already
		// out.
		if (positionByCameraId.containsValue(idx)) {
			// A request for this cell has already been sent.
			return;
		}
		Logger.debug("MultiCameraFragment", "loadVideo: " + idx);
		Long id = thumbnailLoader.requestThumbnail(cameras2.get(idx).getUuid().toString(), startTime);
		positionByCameraId.put(id, idx);
	}

	@Override
	protected void openCamera(String camName, String camId, int camIdx) {
		Intent intent = new Intent(getActivity(), CameraPreviewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("CameraName", camName);
		intent.putExtra("CameraId", camId);
		intent.putExtra("CameraCount", cellViews.length);
		intent.putExtra("CameraCurrent", camIdx);
		intent.putExtra("CameraStartTime", startTime);
		intent.putExtra("DoNotKeepCurrentActivity", true);
		startActivity(intent);							
	}
	
}
