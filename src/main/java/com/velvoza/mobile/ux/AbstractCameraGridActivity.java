/*
 * Shows a group of configured camera items in a grid and fills each cell with a thumbnail as it
 * arrives. The constructor keeps the configured items in cameras2. loadCells rebuilds the
 * inherited cameras array in cameras2 order, publishes it to CameraSettings and posts message 100
 * so the handler asks the grid adapter to fill its cells. Thumbnail callbacks find their cell
 * through positionByCameraId and drop that entry once handled. A click maps the grid position back
 * into cameras2 and passes name, id and position to the subclass's openCamera.
 */
package com.velvoza.mobile.ux;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.Command.ResultItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractCameraGridActivity extends CanvasFragment
		implements AdapterView.OnItemClickListener, ThumbnailLoader.ThumbnailListener {
	
	/**
	 * Created in onCreate with this fragment registered as its listener, so results arrive in
	 * onThumbnailLoaded or onThumbnailFailed.
	 */
	protected ThumbnailLoader thumbnailLoader;
	/**
	 * Configured items; their index order is the grid position that onItemClick relies on.
	 */
	protected ArrayList<ConfigItem> cameras2 = new ArrayList<ConfigItem>();
	/**
	 * Maps a camera item id to its index in cellViews; an entry is removed after its first load or
	 * failure, so later callbacks for that id are ignored.
	 */
	protected HashMap<Long, Integer> positionByCameraId = new HashMap<Long, Integer>();
	
	public AbstractCameraGridActivity(){
		super();
	}

	public AbstractCameraGridActivity(String groupName, ArrayList<ConfigItem> cameraList) {
		// The item count goes to the superclass along with the group name; cameraList is kept by
		// reference, not copied.
		super(cameraList.size(), groupName, "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5");
		this.cameras2 = cameraList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.thumbnailLoader = new ThumbnailLoader(getActivity());
		this.thumbnailLoader.addListener(this);
		// Message 1003 reloads the canvas and 100 refills the grid cells; 1000 to 1002 and any
		// other code are ignored.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case 1000:
				case 1001:
				case 1002:
				default:
					break;
				case 1003:
					loadCanvas();
					break;
				// The grid's adapter must be a CanvasAdapter, or this cast throws.
				case 100:
					((CanvasAdapter) AbstractCameraGridActivity.this.gridView.getAdapter()).fillCells();
				}
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after super.onActivityCreated, which must already have set gridView; the cells are
		// filled once right away rather than waiting for message 100.
		this.gridView.setOnItemClickListener(this);
		CanvasAdapter adapter = (CanvasAdapter) this.gridView.getAdapter();
		adapter.fillCells();
	}

	@Override
	public void onThumbnailLoaded(long cameraItemId, Bitmap imageBitmap) {
		// Callbacks for ids with no pending cell, including repeats, are ignored.
		if ((this.positionByCameraId != null) && (this.cellViews != null)
				&& (this.positionByCameraId.get(Long.valueOf(cameraItemId)) != null)) {
			RelativeLayout rl = (RelativeLayout) this.cellViews[this.positionByCameraId.get(Long.valueOf(cameraItemId))
					.intValue()];
			if (rl != null) {
				ProgressBar progressBar = (ProgressBar) rl
						.findViewById(R.id.grid_item_progressBar);
				VideoImageView imImage = (VideoImageView) rl
						.findViewById(R.id.grid_item_image);
				if (imImage != null) {
					// 8 is View.GONE.
					progressBar.setVisibility(8);
					if (imageBitmap != null) {
						imImage.setImageBitmap(imageBitmap);
					} else {
						// A null bitmap counts as loaded and shows a fallback icon instead of the
						// failure text.
						imImage.setImageResource(R.drawable.alarm_with_cameras_icon);
					}
				}
			}
			// Removed even when the cell view is null, so the id is handled only once.
			this.positionByCameraId.remove(Long.valueOf(cameraItemId));
		}
	}

	@Override
	public void onThumbnailFailed(long cameraItemId) {
		if ((this.positionByCameraId != null) && (this.cellViews != null)
				&& (this.positionByCameraId.get(Long.valueOf(cameraItemId)) != null)) {
			RelativeLayout rl = (RelativeLayout) this.cellViews[this.positionByCameraId.get(Long.valueOf(cameraItemId))
					.intValue()];
			ProgressBar progressBar = (ProgressBar) rl
					.findViewById(R.id.grid_item_progressBar);
			VideoImageView imImage = (VideoImageView) rl
					.findViewById(R.id.grid_item_image);
			if (imImage != null) {
				progressBar.setVisibility(8);
				TextView textView = (TextView) rl
						.findViewById(R.id.grid_item_text);
				// 0 is View.VISIBLE; the failure is shown as white text in the cell.
				textView.setVisibility(0);
				textView.setTextColor(Color.parseColor("#FFFFFF"));
				textView.setText(R.string.no_thumbnail_available);
			}
			this.positionByCameraId.remove(Long.valueOf(cameraItemId));
		}
	}

	@Override
	public void loadCells() {
		if (this.cameras != null) {
			// Example: with 3 configured items and 5 results, each item's uuid is matched
			// case-insensitively against the results and the matches are kept in cameras2 order.
			// With only 2 results, all of them are dropped and a placeholder is built for every
			// configured item.
			if (this.cameras.length >= this.cameras2.size()) {
				List<ResultItem> cameraList = new ArrayList<ResultItem>();
				for (ConfigItem cameraItem : this.cameras2) {
					String cameraGuid = cameraItem.getUuid().toString();
					boolean exists = false;
					for (ResultItem cameraResultItem : this.cameras) {
						// The loop does not break, so every result matching the uuid is added and
						// duplicates are kept.
						if (cameraGuid.equalsIgnoreCase(cameraResultItem.getItemId())) {
							cameraList.add(cameraResultItem);
							exists = true;
						}
					}
					// An item with no matching result gets a placeholder built from its uuid and
					// type.
					if (!exists) {
						cameraList.add(new ResultItem(cameraItem.getUuid().toString(), cameraItem.getType(),
								"camera", ""));
					}
				}
				this.cameras = ((ResultItem[]) cameraList
						.toArray(new ResultItem[cameraList.size()]));
			} else {
				this.cameras = new ResultItem[this.cameras2.size()];
				int i = 0;
				while (i < this.cameras2.size()) {
					ConfigItem cameraItem = (ConfigItem) this.cameras2.get(i);
					this.cameras[i] = new ResultItem(cameraItem.getUuid().toString(), cameraItem.getType(), "camera",
							"");
					i++;
				}
			}
			// onItemClick reads names back from CameraSettings.
			CameraSettings.setCameras(this.cameras);
		}
		// Sent even when cameras is null, so the cells are still filled.
		this.handler.sendEmptyMessage(100);
	}

	@Override
	protected void onCanvasReady() {
		// Does the same as handler message 1003.
		loadCanvas();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
			long id) {
		// The click index is used directly as a cameras2 index.
		String itemGuid = ((ConfigItem) this.cameras2.get(index)).getUuid().toString();
		String itemName = ((ConfigItem) this.cameras2.get(index)).getType();
		// Only an empty type triggers a lookup; the first case-insensitive uuid match in
		// CameraSettings supplies the name, and with no match an empty name is passed on.
		if ((itemName.isEmpty()) && (CameraSettings.getInstance().hasCameras())) {
			for (ResultItem resultItem : CameraSettings.getInstance().getCameras()) {
				if (resultItem.getItemId().equalsIgnoreCase(itemGuid)) {
					itemName = resultItem.getItemName();
					break;
				}
			}
		}
		openCamera(itemName, itemGuid, index);
	}

	protected abstract void openCamera(String cameraName, String cameraGuid, int position);
}
