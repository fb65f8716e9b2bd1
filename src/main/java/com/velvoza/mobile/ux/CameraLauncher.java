/*
 * Opens camera video screens from a fragment. A single camera goes straight to a preview, and
 * several cameras go to a grid screen that receives the whole list. Both paths pass the same start
 * time and the live picture-in-picture flag, and a null or empty list opens nothing.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.ArrayList;

public class CameraLauncher extends BaseFragment {
	private void startCameraPreview(ConfigItem item, String name, long streamModifiedId) {
		Intent intent = new Intent(getActivity(), CameraPreviewActivity.class);
		intent.putExtra("CameraName", name);
		intent.putExtra("CameraId", item.getUuid().toString());
		intent.putExtra("CameraStartTime", streamModifiedId);
		intent.putExtra("CameraShowLivePiP", true);
		
		intent.setAction(Intent.ACTION_VIEW);		
		startActivity(intent);
	}

	/**
	 * The title is used only on the multi-camera path; a single camera's preview gets the name, id
	 * and startTime but no title.
	 */
	public void openCameras(ArrayList<ConfigItem> cameras, String name, long startTime, String title) {
		if (cameras != null) {
			if (cameras.size() == 1) {
				ConfigItem imgCam = cameras.get(0);
				// When the only camera's id string equals this literal, nothing is opened.
				if (!imgCam.getUuid().toString().equals("00000000-0000-0000-0000-000000000000")) {
					startCameraPreview(imgCam, name, startTime);
				}
			} else if (cameras.size() > 1) {
				Intent intent = new Intent(getActivity(), MultiCameraActivity.class);
				intent.putExtra("MultiCameraFragmentType", MultiCameraActivity.CameraFragmentType.MultiCameraFragment_Events_or_Alarms);
				intent.putExtra("MultiCameraTitle", title);
				intent.putExtra("CameraName", name);
				Bundle data = new Bundle();
				data.putSerializable("RelatedCameras", cameras);
				intent.putExtra("RelatedCameras", data);
				intent.putExtra("CameraStartTime", startTime);
				intent.putExtra("CameraShowLivePiP", true);
				startActivity(intent);
			} 
		}
	}
}
