/*
 * Fetches a camera's recording history on a new thread and hands the list back on the main looper.
 * It also draws such a list as horizontal bars across a plain View.
 */
package com.velvoza.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.velvoza.mobile.ux.RecentHistoryDialog;
import com.velvoza.xpmobilesdk.ErrorInfo;

import java.util.ArrayList;

public class RecordingTimeline {

	public static void fetchRecordings(final MainApplication app, final String cameraId, final String investigationId, final long from, final long to, final RecordingsListener listener) {
		
		new Thread("RecordsFetcher: get recordings for camera " + cameraId) {
			
			public void run() {
				final ArrayList<RecentHistoryDialog.RecordHistoryItem> recordings = new ArrayList<RecentHistoryDialog.RecordHistoryItem>();
				// The span is passed in whole seconds, so 0 to 60500 ms gives 60.
				final ErrorInfo error = app.createHistoryRange(cameraId, investigationId, from, (to - from)/1000, 300, recordings);
				
			    Handler mMainHandler = new Handler(app.getMainLooper());
			    // Posting to the main looper makes the listener run on the UI thread, so it may
			    // touch views.
			    mMainHandler.post(new Runnable() {
			    	public void run()
			    	{
						listener.onRecordingsFetched(error, recordings);
			    	}
			    });
			}
			
		}.start();
		
	}
	
	public static View createTimelineView(Context context, final long from, final long to, final ArrayList<RecentHistoryDialog.RecordHistoryItem> items) {
		
		View view = new View(context) {
			Paint paint = new Paint();
        	
	        @Override
	        protected void onDraw(Canvas canvas) {
	        	// The stroke is as thick as the view and drawn at mid-height, so each bar fills
	        	// the full height.
	        	paint.setStrokeWidth(getHeight());
	        	paint.setColor(0xe5ff0000);
	        	
	        	long range = to - from;
	        	// Milliseconds per pixel: 60000 ms over 600 px gives 100.
	        	float scale = (float) range / getWidth();
	        	
	        	// Render the avaliable recording history as bars
	    		for (RecentHistoryDialog.RecordHistoryItem item : items) {
	    			// Bars are clipped to the range. With from 10000 and scale 100, a recording
	    			// from 5000 to 15000 starts at 0 and lasts 5000 ms, so it is drawn from 0 to
	    			// 50 px.
	    			long start = Math.max(item.getStartMillis() - from, 0);
	    			long length = Math.min(range - start, item.getEndMillis() - Math.max(item.getStartMillis(), from));
	    			
    				canvas.drawLine(
    						start / scale,
    						getHeight()/2,
    						(start + length) / scale,
    						getHeight()/2,
    						paint);
	    		}
	        }
		};
		
		return view;
	}
	
    public interface RecordingsListener {
    	public void onRecordingsFetched(ErrorInfo error, ArrayList<RecentHistoryDialog.RecordHistoryItem> items);
    }
}
