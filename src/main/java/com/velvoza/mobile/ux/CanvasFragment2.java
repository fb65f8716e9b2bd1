package com.velvoza.mobile.ux;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.CameraVideoStream;
import com.velvoza.xpmobilesdk.communication.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;

/**
 * Grid of live camera cells. videoStreams is indexed by cell position in parallel with cameras.
 * Streams are kept open only from the first visible cell through a preload margin.
 */
public class CanvasFragment2 extends CanvasFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    public static final String TAG = "l";
    private CameraVideoStream[] videoStreams = null;
    private AppCompatActivity activity2 = null;
    private boolean outputsEnabled = false;
    private boolean resumedOnce = false;

    private String groupName = null;
    private String groupId = null;
    private int groupCameraCount;

    /**
     * The arguments are kept so reloadFragment can build an identical replacement.
     */
    protected CanvasFragment2(String title, String groupId, int cameraCount) {
        super(cameraCount, title, groupId);
        this.groupName = title;
        this.groupId = groupId;
        this.groupCameraCount = cameraCount;
    }

    /**
     * This leaves groupName and groupId null and groupCameraCount 0, which is what reloadFragment
     * would pass on.
     */
    public CanvasFragment2() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity2 = (AppCompatActivity) getActivity();

        //Let us add menu items
        setHasOptionsMenu(true);

        //Handler for various video handling-related requests sent to this activity or any of its children
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // 1003 loads the canvas, 100 is sent by loadCells once cameras are set, and 1000
                // releases every stream.
                switch (msg.what) {

                    //Load cells
                    case 1003: {

                        loadCanvas();
                        break;
                    }

                    //Cells loaded
                    case 100: {


                        // The array is resized to match cameras with every slot empty, so
                        // onCellUpdate will request video for each cell again.
                        videoStreams = new CameraVideoStream[cameras.length];
                        // The cells too: the view item's camera count may differ from the cameras
                        // the server returned.
                        cellViews = new View[cameras.length];
                        updateLayout();

                        //If we're around, let the gridview do it's stuff
                        if (getActivity() != null) {
                            ((CanvasAdapter) gridView.getAdapter()).fillCells();
                        }

                        break;
                    }

                    //Clear camera image views
                    case 1000:
                        releaseVideoStreams();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);


        if (mainApp.getSession() != null && mainApp.getSession().supportsOutputsAndEvents())
            outputsEnabled = true;


        //Stop videos of cells moved to the scrap heap when they are outside the preload range
        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {

                Object holder = view.getTag();
                // Only views that contain a GridItem are handled, and their tag is assumed to be a
                // CanvasItem.
                if (view.findViewById(R.id.GridItem) != null) {

                    final int freedPosition = ((CanvasItem) holder).getPosition();

                    //Position 0 is left alone
                    if (freedPosition == 0)
                        return;

                    int visibleFirstPosition = gridView.getFirstVisiblePosition();
                    int visibleLastPosition = gridView.getLastVisiblePosition();
                    int preloadLastPosition = getPreloadLastPosition(visibleFirstPosition, visibleLastPosition);

                    stopVideoOutsideRange(freedPosition, visibleFirstPosition, preloadLastPosition);
                }
            }
        });

        //Next, let's catch grid scrolls
        gridView.setOnScrollListener(this);

        //Set our own click listener
        gridView.setOnItemClickListener(this);

        //Finally, load cells
        loadCanvas();

        //Add a button to the actionbar to open the outputs
        if (getActionBarLayout() != null && outputsEnabled) {

            ImageButton outPutsButon = new ImageButton(getActivity());
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            parms.gravity = Gravity.CENTER_VERTICAL;
            outPutsButon.setLayoutParams(parms);
            outPutsButon.setImageResource(R.drawable.fs_actions_selector);
            outPutsButon.setBackground(null);
            outPutsButon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openOutputsActivity(outputsEnabled);
                }
            });
            outPutsButon.setId(R.id.item_outputs);
            getActionBarLayout().addView(outPutsButon);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // A fling sets flinging, which makes onCellUpdate skip new requests so cells that fly past
        // open no streams. Idle clears it and requests video for the settled range.
        if (scrollState == SCROLL_STATE_IDLE) {

            //Make sure the freshly visible items have their videos started
            flinging = false;
            onCanvasReady();

        } else if (scrollState == SCROLL_STATE_FLING) {

            flinging = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The outputs menu item is used only without a drawer. With an action bar layout,
        // onActivityCreated adds an outputs button instead.
        if (getActivity().findViewById(R.id.drawer_layout) == null && mainApp != null && mainApp.getSession() != null && mainApp.getSession().supportsOutputsAndEvents()) {

            //Inflate the menu; this adds items to the action bar if it is present.
            menuInflater.inflate(R.menu.menu_canvas, menu);
            menu.findItem(R.id.item_outputs).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Streams are released before finishing. break rather than return lets the item still
            // reach super.onOptionsItemSelected.
            case android.R.id.home:
                releaseVideoStreams();
                activity.finish();
                break;

            case R.id.item_outputs:
                openOutputsActivity(false);
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume()," + title);

        super.onResume();

        // The first resume is skipped because onActivityCreated has just loaded the canvas. Every
        // later resume replaces this fragment with a fresh instance.
        if (!resumedOnce) {
            resumedOnce = true;
            return;
        }

        reloadFragment();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause()," + title);

        super.onPause();

        // stopAllVideos works on its own thread, so this returns before the streams are stopped.
        stopAllVideos();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    private void releaseVideoStreams() {

        if (videoStreams != null && videoStreams.length > 0) {
            mainApp.stopVideoChannels(videoStreams);
        }

        //Reset array
        videoStreams = new CameraVideoStream[0];

    }

    //Helper method to stop all video threads
    private void stopAllVideos() {

        // Slots are stopped one by one on a background thread; each stop nulls its slot.
        Thread t = new Thread("Canvas video cleaning up") {

            @Override
            public void run() {
                if (videoStreams != null && videoStreams.length > 0) {

                    for (int i = 0; i < videoStreams.length; i++) {
                        stopVideo(i);
                    }


                }
            }
        };
        t.start();
    }

    //Helper method to stop a desired video thread
    private void stopVideo(int position) {

        // Any exception, including an index out of range, is logged, so one bad slot does not end
        // the loop in stopAllVideos.
        try {

            if (videoStreams[position] != null) {
                mainApp.stopVideoChannel(videoStreams[position].getVideoId());
                videoStreams[position] = null;
            }

        } catch (Exception e) {
            Log.w(TAG, "Exception while stopping video", e);
        }

    }

    private void stopVideoOutsideRange(final int position, int from, int to) {


        // The range is inclusive at both ends. With from 4 and to 16, positions 4 through 16 keep
        // their video.
        if (position >= from && position <= to) {

            //Inside range, do nothing
            return;

        } else if (videoStreams != null && position < videoStreams.length && videoStreams[position] != null) {

            new Thread("Stop video and audio in position " + position) {

                @Override
                public void run() {

                    Logger.warn(TAG, "Thread for stopping video and audio in position: " + position);


                    // This is the same monitor onCellUpdate and updateVideoResolutions hold for
                    // this camera, so a stop cannot interleave with a request filling the slot.
                    synchronized (cameras[position]) {

                        //Just stop video
                        stopVideo(position);

                        //Stop audio for that position to release resources.
                        ((CanvasAdapter) gridView.getAdapter()).stopAudioAt(position);

                    }

                }
            }.start();

        }


    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        onCanvasReady();
        updateVideoResolutions();

    }


    //Helper to get last cell which should receive a new video (this includes preloads cells)!
    private int getPreloadLastPosition(int visibleFirstPosition, int visibleLastPosition) {

        // Eight visible plus four preload rows' worth of cells in portrait, six plus three
        // otherwise. A first visible position of 4 gives 16 in portrait and 13 in landscape.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? visibleFirstPosition + 8 + 4 : visibleFirstPosition + 6 + 3;
    }

    //Helper to get the position from which audio is stopped
    private int getPreloadFirstPosition(int visibleFirstPosition, int visibleLastPosition) {

        // This is where audio stops. A first visible position of 4 in portrait gives 12, so cells
        // 4 to 11 keep audio and 12 to 16 only preload video.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? visibleFirstPosition + 8 : visibleFirstPosition + 6;
    }


    @Override
    protected void onCanvasReady() {

        if (gridView != null) {

            int visibleFirstPosition = gridView.getFirstVisiblePosition();
            int visibleLastPosition = gridView.getLastVisiblePosition();

            //Stop audio from that position onwards
            ((CanvasAdapter) gridView.getAdapter()).stopAudioFrom(getPreloadFirstPosition(visibleFirstPosition, visibleLastPosition));

            //Preload extra cells at the end
            int preLoadPosition = getPreloadLastPosition(visibleFirstPosition, visibleLastPosition);
            // The loop includes preLoadPosition. onCellUpdate ignores positions past the last
            // camera.
            for (int position = visibleFirstPosition; position < preLoadPosition + 1; position++) {
                onCellUpdate(position);
            }

            //Then stop all videos outside the preload range
            if (videoStreams != null && videoStreams.length > 0) {
                // The loop starts at 1 because position 0 is never stopped, matching the
                // scrap-heap listener.
                for (int i = 1; i < videoStreams.length; i++) {
                    stopVideoOutsideRange(i, visibleFirstPosition, preLoadPosition);
                }
            }


        }//end if ready
    }

    @Override
    protected void onCellUpdate(final int position) {

        // This also covers an empty cameras array, since every position is then greater than -1.
        // The cells follow new cameras only once message 100 has resized them.
        if (cameras == null || position > cameras.length - 1 || position >= cellViews.length) {
            //Trying to update non-existing camera
            return;
        }

        //Do we have the necessary cell?
        if (cellViews[position] == null)
            return;

        //Check videostreams for refs
        if (videoStreams != null && position < videoStreams.length && videoStreams[position] == null) {
            //No video open at this position?

            //Have we just scrolled away?
            if (flinging)
                return;

            //Check if stuff is enabled
            final CanvasItem item = (CanvasItem) cellViews[position].getTag();
            if (!item.isEnabled())
                return;

            //If the cell is just getting initialized, don't fire off useless requests
            if (item.getImageView() == null) {
                return;
            }

            //Setup a frame lock to prevent parallell frame requests
            final Lock frameLock = item.getFrameLock();

            //Fire off request for the video
            Thread t = new Thread("Request video for " + position + ":" + cameras[position].getId() + ".") {

                @Override
                public void run() {


                    //Make progress visible
                    if (item != null && (item.getTitle().getText().toString().isEmpty() || item.getTitle().getText().toString().equals("."))) {
                        item.setProgressVisible(true);
                    }

                    final Command.ResultItem thisCamera = cameras[position];
                    int destHeight = cellHeight;
                    int destWidth = cellWidth;

                    //Scale destination size according to the camera's proportions
                    if (thisCamera.getTotal() != 0 && thisCamera.getProgress() != 0) {

                        // getProgress over getTotal, which are passed elsewhere as height and
                        // width. For a 1920x1080 camera and a 400x300 cell the proportion is
                        // 0.5625, giving 400x225. For a 400x200 cell the height caps at 200 and
                        // the width becomes 355.
                        float proportion = (float) thisCamera.getProgress() / (float) thisCamera.getTotal();

                        destHeight = (int) (cellWidth * proportion);
                        if (destHeight > cellHeight) {

                            destHeight = cellHeight;
                            destWidth = (int) (destHeight / proportion);
                        }
                    }

                    //Avoid double-queuing frame requests
                    if (!frameLock.tryLock()) {
                        return;
                    }


                    try {
                        //Just lock access here
                        synchronized (cameras[position]) {

                            // This is checked again under the monitor, because another thread may
                            // have filled the slot since the unlocked check above.
                            if (videoStreams == null || position >= videoStreams.length || videoStreams[position] != null) {
                                //Slot is gone or already has a video
                                return;
                            }

                            HashMap<String, String> videoParms = new HashMap<String, String>();
                            videoParms.put("DestWidth", Integer.toString(destWidth));
                            videoParms.put("DestHeight", Integer.toString(destHeight));
                            videoParms.put("KeyFramesOnly", "Yes");
                            videoParms.put("UserInitiatedDownsampling", mainApp.isDownsamplingActive() ? "Yes" : "No");

                            //Request the video
                            final HashMap<String, Object> headers = mainApp.requestVideoStream(thisCamera.getId(), Float.toString(5f), videoParms, "Live", false, ",cv_" + position);

                            //Any cam-specific problems?
                            int err = R.string.error_text_camera_not_available;
                            if (headers != null) {

                                // Codes other than 25 and 2000 keep the generic
                                // camera-not-available message.
                                Integer errorCode = (Integer) headers.get("ErrorCode");
                                if (errorCode != null) {

                                    switch (errorCode) {

                                        case 25:
                                            err = R.string.msg_insufficient_rights;
                                            break;

                                        case 2000:
                                            err = R.string.error_text_stream_error;
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }

                            //Did we get a video id back?
                            String id;
                            // id is assigned inside the condition and is non-null past this point.
                            if (headers == null || (id = (String) headers.get("VideoId")) == null) {
                                //Update title as error
                                final TextView textView = item.getTitle();
                                if (textView != null) {

                                    item.setProgressVisible(false);

                                    if (getActivity() != null) {
                                        final int msgRes = err;
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                if (isAdded()) {
                                                    textView.setText(getString(msgRes));
                                                    textView.setTextColor(getResources().getColor(R.color.brightcolor));
                                                    textView.setBackgroundResource(R.color.black_semitransparent);

                                                    textView.setLayoutParams(new RelativeLayout.LayoutParams(
                                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                                            RelativeLayout.LayoutParams.MATCH_PARENT));
                                                    textView.setVisibility(TextView.VISIBLE);

                                                    //Ensure this textview stays on top of parent
                                                    textView.bringToFront();
                                                }

                                            }
                                        });

                                    }
                                }

                                //Disable that camera
                                item.disable();


                                return;
                            }

                            //Continue
                            CameraVideoStream c = mainApp.getVideoChannel(id);

                            //Got the thread, don't assign if the grid is redrawn, or has too few elements now
                            if (videoStreams != null && position < videoStreams.length && c != null) {

                                if (isResumed()) {
                                    //Stop(!) any videothread we had in this position, set a new video in this viewholder, and start
                                    String oldId = null;
                                    if (videoStreams != null && videoStreams[position] != null) {
                                        oldId = videoStreams[position].getVideoId();
                                    }

                                    //Assign new one
                                    videoStreams[position] = c;
                                    videoStreams[position].setImageView((VideoImageView) item.getImageView());


                                    //Store the source size if the camera has none yet
                                    if (thisCamera.getTotal() == 0 || thisCamera.getProgress() == 0) {
                                        thisCamera.setSourceSize(
                                                (String) headers.get("SrcWidth"),
                                                (String) headers.get("SrcHeight"));
                                    }

                                    //Stop old (!)
                                    if (oldId != null) {
                                        // The replaced stream is stopped only after the new one is
                                        // in the slot.
                                        Logger.verbose(TAG, "Stop old videothread " + oldId + "," + title);
                                        mainApp.stopVideoChannel(oldId);
                                    }

                                } else {
                                    //UI is gone, stop the video
                                    Logger.verbose(TAG, "UI has gone. Stop video " + id + "." + title);
                                    mainApp.stopVideoChannel(id);

                                    //Also clear reference
                                    if (videoStreams != null && position < videoStreams.length) {
                                        videoStreams[position] = null;
                                    }

                                }


                            } else {


                                //Update title as error
                                final TextView textView = item.getTitle();
                                if (textView != null) {

                                    item.setProgressVisible(false);

                                    //Only update a visible item
                                    if (getActivity() != null && isResumed()) {

                                        final int msgRes = err;
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                textView.setText(getString(msgRes));
                                                textView.setTextColor(getResources().getColor(R.color.brightcolor));
                                                textView.setBackgroundResource(R.color.black_semitransparent);

                                                textView.setLayoutParams(new RelativeLayout.LayoutParams(
                                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                                        RelativeLayout.LayoutParams.MATCH_PARENT));

                                                //Ensure this textview stays on top of parent
                                                textView.bringToFront();
                                            }
                                        });
                                    }

                                }

                                //Stop this video
                                mainApp.stopVideoChannel(id);
                            }


                        }//Release lock
                    } finally {
                        // This runs on every return inside the try, so the frame lock is always
                        // released.
                        frameLock.unlock();
                    }

                }
            };
            t.start();

        }
    }

    private void updateVideoResolutions() {

        // Non-short-circuit & is harmless here because both sides are plain null checks.
        boolean ready = (gridView != null ? true : false) & (cameras != null ? true : false);

        if (ready) {
            int visibleFirstPosition = gridView.getFirstVisiblePosition();
            // The end is capped at the last camera. With 5 cameras and first visible 0 in
            // portrait, 12 becomes 4.
            int preLoadPosition = getPreloadLastPosition(visibleFirstPosition, 0);
            preLoadPosition = preLoadPosition > cameraCount - 1 ? cameraCount - 1 : preLoadPosition;

            for (int position = visibleFirstPosition; position < preLoadPosition + 1; position++) {

                final int newPosition = position;

                Thread t = new Thread("Request new video resolution " + position) {

                    @Override
                    public void run() {

                        final Command.ResultItem thisCamera = cameras[newPosition];
                        int destHeight = cellHeight;
                        int destWidth = cellWidth;


                        //Scale destination size according to the camera's proportions
                        if (thisCamera.getTotal() != 0 && thisCamera.getProgress() != 0) {
                            // A resolution update is sent only when the camera's source size is
                            // known. Otherwise this thread does nothing.
                            float proportion = (float) thisCamera.getProgress() / (float) thisCamera.getTotal();

                            destHeight = (int) (cellWidth * proportion);
                            if (destHeight > cellHeight) {
                                destHeight = cellHeight;
                                destWidth = (int) (destHeight / proportion);
                            }


                            //Just lock access here
                            synchronized (thisCamera) {

                                // Empty slots have no stream to resize.
                                if (videoStreams == null || newPosition >= videoStreams.length || videoStreams[newPosition] == null) {
                                    //Slot is gone
                                    return;
                                }


                                String id = videoStreams[newPosition].getVideoId();

                                //Send new resolution for that camera
                                mainApp.sendVideoRegion(id, destWidth, destHeight, 0, 0, thisCamera.getTotal(), thisCamera.getProgress());

                            }//Release lock
                        }

                    }
                };
                t.start();

            }//End for loop


        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {

        //If valid camera index.
        if (position >= cameraCount || cameras == null || cameras[position] == null) {
            return;
        }

        Logger.debug(TAG, "Clicked grid item " + position);

        Intent i = new Intent(activity, FullScreenActivity.class);

        VideoImageView imageView = (VideoImageView) ((CanvasItem) cellViews[position].getTag()).getImageView();
        if (imageView != null) {

            try {
                // An OutOfMemoryError from getImage is swallowed so the fullscreen screen still
                // opens.
                mainApp.setSnapshot(imageView.getImage());
            } catch (OutOfMemoryError e) {
            }

        }

        Bundle extras = new Bundle();
        //Send only necessary info
        extras.putString("CameraName", mainApp.getCameras()[position].getName());
        extras.putString("CameraId", mainApp.getCameras()[position].getId());
        extras.putInt("CameraWidth", mainApp.getCameras()[position].getTotal());
        extras.putInt("CameraHeight", mainApp.getCameras()[position].getProgress());
        extras.putInt("CameraCount", mainApp.getCameras().length);
        extras.putInt("CameraCurrent", position);

        i.putExtras(extras);

        Logger.debug(TAG, "Starting fullscreen activity...");
        startActivityForResult(i, 999);
        activity.overridePendingTransition(R.anim.fullscreen_enter, 0);


    }

    private void openOutputsActivity(boolean fromSingle) {
        if (cameras != null) {
            Intent intent = new Intent(getActivity(), OutputsActivity.class);
            // Arrays.asList is copied into an ArrayList so the extra is a Serializable list.
            java.util.List<Command.ResultItem> tempList = new ArrayList(Arrays.asList(cameras));

            intent.putExtra("cameras_list", (java.io.Serializable) tempList);
            intent.putExtra("from_single_camera", "false");
            startActivity(intent);
        }
    }

    @Override
    public void loadCells() {

        if (cameras != null) {

            // cameraCount always follows the latest cameras length.
            if (cameras.length != cameraCount)
                cameraCount = cameras.length;

            mainApp.setCameras(cameras);

            handler.sendEmptyMessage(100);

        } else if (isAdded() && title != null) {

            //Only show the warning if this activity is still the current one
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The toast appears only if this activity is still the application's current
                    // one.
                    if (activity == mainApp.getCurrentActivity()) {
                        DialogUtils.makeToast(activity, getString(R.string.list_error_canvas, new Object[]{title}), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    public void reloadFragment() {

        // The fresh instance goes into whichever container this layout has: the drawer content or
        // the grid fragment.
        androidx.fragment.app.FragmentTransaction canvasTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (getActivity().findViewById(R.id.drawer_layout) != null)
            canvasTransaction.replace(R.id.mainDrawerActivityContent, new CanvasFragment2(groupName, groupId, groupCameraCount)).commitAllowingStateLoss();
        else
            canvasTransaction.replace(R.id.grid_fragment, new CanvasFragment2(groupName, groupId, groupCameraCount)).commitAllowingStateLoss();


    }
}
