/*
 * Fetches camera thumbnails on background threads and delivers each result to every registered
 * ThumbnailListener on the activity's UI thread, keyed by the request id returned at request time.
 * Plain and hi-res requests each start their own ThumbnailTask thread, while requestThumbnailAfter
 * queues tasks on a single-thread executor that shutdown stops and restart replaces. Each task
 * decodes a Base64 Thumbnail and a Timestamp from the returned properties, and notifyLoaded and
 * notifyFailed also drop the task from pendingTasks.
 */
package com.velvoza.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.velvoza.mobile.network.VideoStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
	private static final String TAG = "com.velvoza.mobile.p";
	
	public interface ThumbnailListener {
		void onThumbnailLoaded(long requestId, Bitmap bitmap);
		void onThumbnailFailed(long requestId);
	}
	/**
	 * Runs either as its own started thread or as a Runnable on the executor; width and height are
	 * kept as strings for the server query.
	 */
	public class ThumbnailTask extends Thread { 
		private long requestId;
		private volatile VideoStream loader = null;
		private String cameraId;
	    private String width, height;
	    private String type;
	    private long time, endTime;
	    private String filter;
	     
	    public ThumbnailTask(long requestId, String cameraId, int width, int height, String type, long time, long endTime) {
	      this.requestId = requestId;
	      this.cameraId = cameraId;
	      this.type = type;
	      this.time = time;
	      this.endTime = endTime;
	      this.width = String.valueOf(width);
	      this.height = String.valueOf(height);
	    }
	    public void setFilter(String filter) {
	    	this.filter = filter;
	    }

	    public void run() {
	    	//alarmoutput icon
	    	if (cameraId.equals("00000000-0000-0000-0000-000000000000")) {
	    		Bitmap bmp = ((BitmapDrawable) activity.getResources().getDrawable(
						R.drawable.alarm_output_icons)).getBitmap();
	    		notifyLoaded(requestId, time, bmp);
	    		return;
	    	}
		      HashMap<String, String> props = null;
		      // A filter selects the detailed query and its absence the range query; only
		      // requestThumbnailAfter sets one.
		      if (filter!= null){
					props = app.getServerPropertiesDetailed(
							cameraId, this.type,
							this.width, this.height, Long.toString(this.time),
							Long.toString(this.endTime), filter);
	  		}else{
	
	      props = app.getServerPropertiesForRange(
							cameraId, this.type,
							this.width, this.height, Long.toString(this.time),
							Long.toString(this.endTime));
	  		}
		      if(props != null){
			    	try {
				      String base64 = props.get("Thumbnail");
						// A response without Thumbnail ends the task silently: no listener is told
						// and the task stays in pendingTasks.
						if(base64 == null)
							return;
				      byte[] rawData = Base64.decode(base64, Base64.DEFAULT);
				      // decodeByteArray returns null for undecodable bytes, and that null is
				      // passed to listeners as is.
				      Bitmap thumbnail = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
				      long timestamp = Long.parseLong(props.get("Timestamp"));
				      notifyLoaded(this.requestId, timestamp, thumbnail);
					} catch (IllegalArgumentException e) {
						notifyFailed(this.requestId);
					}
		      }
					else
						notifyFailed(this.requestId);
		 }
		
		public long getRequestId(){
			return requestId;
		}
	}
	private Set<ThumbnailListener> listeners = new HashSet<ThumbnailListener>();
	private Activity activity;
	/**
	 * Post-increment returns the id the task was built with: at 5 the task and caller both get 5
	 * and the field becomes 6.
	 */
	private int nextRequestId;
	/**
	 * removeRequest still synchronizes on this list because its search-then-remove spans several
	 * calls.
	 */
	private List<ThumbnailTask> pendingTasks = Collections.synchronizedList(new ArrayList<ThumbnailTask>());
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private MainApplication app = null;
	
	public ThumbnailLoader(Activity activity) {
		this.activity = activity;
		app = (MainApplication) activity.getApplication();
	}

	public void shutdown() {
		if(executor != null)
			executor.shutdownNow();
	}
	public void restart() {
		executor = Executors.newSingleThreadExecutor();
	}
	
	public long requestHiresThumbnail(String cameraId, long time) {
		Logger.debug(TAG, "*** Requesting hires thumbnail for " + cameraId
					+ " at time: " + time);
		ThumbnailTask thumbLoader = new ThumbnailTask(this.nextRequestId, cameraId,
				0, 0, "Time", time, 5000);
		pendingTasks.add(thumbLoader);
		thumbLoader.start();
		return nextRequestId++;
	}
	
	public long requestThumbnail(String cameraId, long time) {
		Logger.debug(TAG, "*** Requesting thumbnail for " + cameraId
					+ " at time: " + time);
		ThumbnailTask thumbLoader = new ThumbnailTask(this.nextRequestId, cameraId,
				320, 240, "Time", time, 5000);
		pendingTasks.add(thumbLoader);
		thumbLoader.start();
		return nextRequestId++;
	}

	public long requestThumbnailAfter(String cameraId, long time, long maxTime, String filter) {
		Logger.debug(TAG, "*** Requesting thumbnail for " + cameraId
					+ " at time: " + time);
		ThumbnailTask thumbLoader = new ThumbnailTask(this.nextRequestId, cameraId,
				320, 240, "TimeOrAfter", time, maxTime);
		thumbLoader.setFilter(filter);
		pendingTasks.add(thumbLoader);
		// While the executor is shut down the task is recorded but never run, so no listener hears
		// of it; restart brings execution back.
		if (!executor.isShutdown()) {
			executor.execute(thumbLoader);
		}
		return nextRequestId++;
	}
	

	
	/**
	 * From a worker thread the listener calls are posted, so removeRequest runs before listeners
	 * hear of the failure.
	 */
	protected void notifyFailed(final long requestId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
				for (ThumbnailListener listener :  listeners) {
					listener.onThumbnailFailed(requestId);
				}
			}
		});
		removeRequest(requestId);
	}

	protected void notifyLoaded(final long requestId, final long timestamp, final Bitmap bitmap) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				for (ThumbnailListener listener :  listeners) {
					listener.onThumbnailLoaded(requestId, bitmap);
				}
			}
		});
		removeRequest(requestId);
	}
	
	public void addListener(ThumbnailListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(ThumbnailListener listener) {
		listeners.remove(listener);
	}
		
	/**
	 * Removes only the first match; ids do not repeat because each request takes a new value.
	 */
	private void removeRequest(long requestId) {
		synchronized (pendingTasks) {
			for (int i = 0; i < pendingTasks.size(); i++)
				if (pendingTasks.get(i).getRequestId() == requestId) {
					pendingTasks.remove(i);
					break;
				}
		}
	}
}
