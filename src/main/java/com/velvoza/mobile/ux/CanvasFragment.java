package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.AudioPlayer.AudioIconCallback;
import com.velvoza.mobile.AudioPlayer.AudioListener;
import com.velvoza.mobile.AudioPlayer.AudioSource;
import com.velvoza.mobile.AudioPlayer.ExoPlayerAudio;
import com.velvoza.mobile.AudioPlayer.PlayerControl;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fragment that holds a canvas with the cameras of the selected view,
 * shown as a grid of cells.
 */
@SuppressLint("ValidFragment")
public class CanvasFragment extends BaseFragment implements Refreshable
{

    // /////////////////////////////////////////////////////////////
    // DATA MEMBERS
    // /////////////////////////////////////////////////////////////
    protected MainApplication mainApp = null;
    /**
     * Set in the first onCreate override and used by the adapter constructor, so both must run
     * before any cell is built.
     */
    protected AppCompatActivity activity = null; // the activity holding this UI element
    protected GridView gridView = null; // the actual UI element showing the canvas
    private Display display = null; // the screen display

    // screen parameters:
    protected int cellWidth = 0;
    protected int cellHeight = 0;

    // working vars
    protected View[] cellViews = null; // the cells currently being used

    /**
     * The adapter reports cameraCount + padCount cells. Positions below cameraCount hold camera
     * cells; the rest are placeholders.
     */
    protected int cameraCount = 0; // the number of occupied cells
    protected int padCount = 0; // the number of unoccupied cells

    protected Command.ResultItem[] cameras; // the cameras of the view
    protected boolean flinging = false;
    protected int orientation = Configuration.ORIENTATION_UNDEFINED; // current orientation
    protected String title = null;
    protected String viewId = null;
    private Context context = null;
    private boolean paused = false;
    protected Handler handler;
    public CanvasAdapter adapter;


    // /////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    // /////////////////////////////////////////////////////////////
    public CanvasFragment() {}

    /**
     * cameraCount sizes cellViews until the cameras are loaded. The no-argument constructor leaves
     * it 0, so the grid shows only placeholders until then.
     */
    @SuppressLint("ValidFragment")
    public CanvasFragment(int cameraCount, String title, String viewId)
    {
        this.title = title;
        this.cameraCount = cameraCount;
        this.viewId = viewId;
    }


    // /////////////////////////////////////////////////////////////
    // EVENTS
    // /////////////////////////////////////////////////////////////
    // Android UI
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.activity = (AppCompatActivity) getActivity();
        this.mainApp = (MainApplication) this.activity.getApplication();
        this.sessionManager = ConnectionBannerManager.getInstance(this.activity);
        // Registered once per fragment instance with the banner manager for this activity.
        this.sessionManager.setListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so onAudioError stops posting to the UI thread once this is null.
        context = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is inflated and the fragment has no view.
        if (container == null) {
            // no container to show the view in
            return null;
        }

        View r = inflater.inflate(R.layout.canvas, container, false);
        return r;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // creating a list of current camera view tiles
        showLoading();
        // cellViews must exist before the adapter is built, because its constructor fills
        // cellViews[0 .. cameraCount-1] at once.
        this.cellViews = new View[this.cameraCount];

        // screen resolution and orientation
        this.display = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // gridView must be found before updateLayout, which sets its column count and width.
        this.gridView = (GridView) this.activity.findViewById(R.id.gridview);
        updateLayout();

        if (mainApp.isKeepAlive())
        {
            this.activity.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // creating a grid adapter
        View view = activity.findViewById(R.id.drawer_layout);
        if (view == null) { // no drawer: show the up button
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The adapter constructor calls fillCells, so cellViews, activity, mainApp, cellWidth and
        // cellHeight must already be set.
        this.adapter = new CanvasAdapter(this.activity);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setDrawingCacheEnabled(true);

        // Instances of AbstractCameraGridActivity get the fixed alarm title instead of the view
        // title.
        if (this instanceof AbstractCameraGridActivity) {
            setToolbarTitle(getString(R.string.multicamera_alarm_title));
        }else {
            setToolbarTitle(title);
        }
    }

    // /////////////////////////////////////////////////////////////
    // HELPERS
    // /////////////////////////////////////////////////////////////

    /**
     * Updates the UI layout based on the current screen resolution and
     * orientation.
     *
     *
     */
    protected void updateLayout() {
        // array sizes preparations
        this.orientation = getResources().getConfiguration().orientation;

        // Landscape uses 3 columns and pads to at least 6 cells. Portrait uses 2 columns and pads
        // to at least 8. Past that minimum, only the last row is padded. Portrait with 3 cameras
        // gives padCount 5 (8 cells); landscape with 7 cameras gives 7 % 3 = 1, so padCount is 2
        // (9 cells).
        final int numColumns;
        final int maxCameras;

        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numColumns = 3;
            maxCameras = numColumns * 2;
        } else {
            numColumns = 2;
            maxCameras = numColumns * 4;
        }

        if (this.cameraCount <= maxCameras) {
            this.padCount = maxCameras - this.cameraCount;
        } else {
            if (this.cameraCount % numColumns != 0) {
                this.padCount = numColumns - (this.cameraCount % numColumns);
            } else {
                this.padCount = 0;
            }
        }

        // UI preparations
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(
                displayMetrics);
        final int screenWidth = displayMetrics.widthPixels;

        // 3 px per column is taken off the screen width; the height keeps a 4:3 ratio. At 1080 px
        // in portrait, (1080 - 6) / 2 = 537 wide and 3 * 537 / 4 = 402 high, with integer
        // division.
        this.cellWidth = (screenWidth - 3 * numColumns) / numColumns;
        this.cellHeight = 3 * this.cellWidth / 4;

        this.gridView.setNumColumns(numColumns);
        this.gridView.setColumnWidth(this.cellWidth);
    }

    /**
     * Creates the canvas - in the background.
     * Loads the cameras of the view and then calls {@link #loadCells()}
     *
     */
    protected void loadCanvas()
    {
        // loadCells runs on this background thread, not the UI thread. Cameras are fetched only
        // while connected; otherwise loadCells sees the previous array, which may be null.
        // hideLoading sits in finally, so the indicator is cleared even if loadCells throws.
        Thread creatingCanvasThread = new Thread ("Creating the canvas") {
            @Override
            public void run() {
                try {
                    if (sessionManager.isOnlineAndConnected() && mainApp != null) {
                        cameras = mainApp.getCamerasForView(viewId);
                    }

                    loadCells();
                }
                finally {
                    hideLoading(new View[0]);
                }
            }
        };
        creatingCanvasThread.start();
    }

    // /////////////////////////////////////////////////////////////
    // OVERRIDDEN EVENTS
    // /////////////////////////////////////////////////////////////
    /**
     * Registers the listeners and prepares the canvas when connected
     */
    @Override
    public void onResume() {
        super.onResume();
        // paused is cleared before onCanvasReady, so getView returns the stored cells again.
        this.paused = false;
        // Listeners added here are removed in onPause(); keep the two lists in step.
        ConnectionManager.addListener(this.handler);
        ConnectivityStateReceiver.addListener(this.handler);
        this.sessionManager.resume(getActivity());

        if( this.sessionManager.isOnlineAndConnected())
        {
            onCanvasReady();
        }
        else
        {
            this.sessionManager.showConnectionLostDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, getView builds placeholder cells instead of returning stored ones, so
        // invalidateViews redraws the grid without any camera cell.
        this.paused = true;
        this.gridView.invalidateViews(); // flush the canvas
        if (this.gridView.getAdapter() != null){
            ((CanvasAdapter) this.gridView.getAdapter()).stopAudioPlayer();
        }
        ConnectionManager.removeListener(this.handler);
        ConnectivityStateReceiver.removeListener(this.handler);
        this.sessionManager.pause();
        hideLoading(new View[0]);
    }

    /**
     * Listens for screen orientation changes events
     */
    @Override
    public void onConfigurationChanged (Configuration configOrig)
    {
        super.onConfigurationChanged(configOrig);

        switch (configOrig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_LANDSCAPE:
                updateLayout();
                break;
            // Square and undefined orientations keep the previous layout.
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;
        }
    }

    // /////////////////////////////////////////////////////////////
    // VIRTUAL METHODS
    // /////////////////////////////////////////////////////////////
    // Android UI
    @Override
    public void refresh()
    {
    }

    // Application Life cycle
    /**
     * Subclasses override this method and implement
     * their own logic for loading the canvas cells.
     *
     */
    public void loadCells()
    {

    }


    /**
     * Called on resume when the session is connected.
     * Subclasses override this method and implement other procedures
     * that need to be done to prepare the canvas.
     *
     */
    protected void onCanvasReady()
    {

    }

    /**
     * Invoked when a camera view cell is displayed or redrawn.
     * Subclasses override this method and implement single cell
     * specific actions.
     *
     * @param position
     */
    protected void onCellUpdate(int position)
    {

    }
    // /////////////////////////////////////////////////////////////
    // INTERFACES
    // /////////////////////////////////////////////////////////////
    /**
     * Interface for updating the canvas adapter.
     *
     */
    public interface Updatable
    {
        /**
         * Updates the associated UI
         *
         */
        public void update();
    }


    // /////////////////////////////////////////////////////////////
    // HELPER CLASS
    // /////////////////////////////////////////////////////////////
    /**
     * Represents a UI canvas cell, which contains a preview and optional title
     *
     */
    protected class CanvasItem
    {
        // DATA MEMBERS

        private int position = 0; // the camera position in the grid
        private VideoImageView imageView = null; // reference to the image view
        private TextView title = null;

        private ProgressBar progressBar = null;
        /**
         * Used to serialise image updates with drawing of this cell.
         */
        private Lock frameLock = new ReentrantLock(); // lock for the synchronization of image update and drawing operations
        private Lock audioLock = new ReentrantLock();
        /**
         * Only disable() changes this, and only ever to false; the cell cannot be enabled again.
         */
        private boolean enabled = true; // flag that will be used by external operations to actually disable the cell


        /**
         * Creates a new instance of this class and initializes the values.
         *
         * @param position
         * @param imageView
         * @param progressBar
         * @param title
         */
        public CanvasItem(int position, VideoImageView imageView,
                          ProgressBar progressBar, TextView title)
        {
            this.position = position;
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.title = title;
        }

        // ACCESSORS

        public int getPosition()
        {
            return this.position;
        }

        public View getImageView()
        {
            return this.imageView;
        }

        public TextView getTitle()
        {
            return this.title;
        }

        public Lock getFrameLock()
        {
            return this.frameLock;
        }

        public boolean isEnabled()
        {
            return this.enabled;
        }

        protected void disable()
        {
            this.enabled = false;
        }

        // HELPERS

        public void setProgressVisible(final boolean visible)
        {
            // the first cell with an image view keeps its progress bar as is
            if (this.position == 0 && this.imageView != null)
            {
                // The first cell with an image view keeps its progress bar as it is. Placeholder
                // cells at position 0 have a null image view and do not return here.
                return;
            }

            if (CanvasFragment.this.getContext() != null)
            {
                // Visibility is posted to the UI thread, so callers may run on background threads.
                CanvasFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (CanvasItem.this.progressBar != null)
                        {
                            CanvasItem.this.progressBar
                                    .setVisibility(visible ? View.VISIBLE
                                            : View.GONE);
                        }
                    }
                });
            }
        }
    }

    // /////////////////////////////////////////////////////////////
    // HELPER CLASS
    // /////////////////////////////////////////////////////////////
    /**
     * Grid adapter for associating the grid items with the canvas items
     *
     */
    public class CanvasAdapter extends BaseAdapter implements AudioListener, AudioIconCallback, CanvasFragment.Updatable
    {
        // /////////////////////////////////////////////////////////////
        // DATA MEMBERS
        // /////////////////////////////////////////////////////////////
        private LayoutInflater inflater = null;
        /**
         * Server logo shown on some placeholder cells. When null, every placeholder shows the
         * empty-cell icon.
         */
        private Bitmap logoBitmap = null;
        /**
         * One icon per camera cell that got audio controls, in creation order. stopAudioAt indexes
         * this list by grid position, which matches only while every earlier camera cell also got
         * an icon.
         */
        private ArrayList<AudioIcon> audioIcons = new ArrayList<>();
        /**
         * Created lazily and shared by all cells, so only one audio source plays at a time.
         */
        private PlayerControl audioPlayer = null;
        private AudioSource currentAudio = null;
        private AudioSource previousAudio = null;
        private Context context = null;

        // /////////////////////////////////////////////////////////////
        // CONSTRUCTOR
        // /////////////////////////////////////////////////////////////
        /**
         * Creates an empty adapter. Sets the inflater environment and fills the
         * first set of cells.
         *
         * @param context
         */
        public CanvasAdapter(Context context)
        {
            this.inflater = CanvasFragment.this.activity.getLayoutInflater();

            this.logoBitmap = CanvasFragment.this.mainApp
                    .loadLogo(ConnectionManager.getCurrentServer());
            this.context = context;
            fillCells();
        }

        // /////////////////////////////////////////////////////////////
        // OVERRIDDEN METHODS
        // /////////////////////////////////////////////////////////////
        @Override
        public int getCount()
        {
            // cameraCount + padCount always fills the last row: for example 3 + 5 = 8 cells in
            // portrait.
            return CanvasFragment.this.cameraCount + CanvasFragment.this.padCount;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int id)
        {
            return 0L;
        }

        /**
         * Only positions with an entry in cameras are clickable; while cameras is null, none are.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return CanvasFragment.this.cameras != null
                    && position <= CanvasFragment.this.cameras.length - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnView = null;

            if (CanvasFragment.this.cellViews != null && CanvasFragment.this.cellViews.length > position) {
                returnView = CanvasFragment.this.cellViews[position];
                // Stored cells get fresh layout params on every call, so a new cellWidth and
                // cellHeight after rotation take effect.
                if(returnView != null && !paused) {

                    onCellUpdate(position);
                    returnView.setLayoutParams(new AbsListView.LayoutParams(CanvasFragment.this.cellWidth, CanvasFragment.this.cellHeight));
                    return returnView;
                }
            }

            // create a blank cell otherwise
            ImageView ii = new ImageView(CanvasFragment.this.activity);
            ii.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // In portrait, every second row shifts the pad number by one,
            // so the server logo alternates with the empty cell logo

            int pad = position - CanvasFragment.this.cellViews.length;
            int portraitOrientationNum = 2; // number of images in row in portrait orientation

            // true if screen orientation is portrait
            boolean isPortraitOrientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // if the row index is odd, add one
            if (isPortraitOrientation && ((position / portraitOrientationNum) & 1) != 0)
                pad++;

            // display server logo on every second element from set
            if (logoBitmap != null && (pad & 1) == 0)
                ii.setImageBitmap(logoBitmap);
            else
                ii.setImageResource(R.drawable.ico_empty_cell_logo);

            ii.setLayoutParams(new AbsListView.LayoutParams(
                    CanvasFragment.this.cellWidth, CanvasFragment.this.cellHeight));

            // Placeholder cells take no clicks and are drawn disabled.
            ii.setClickable(false);
            ii.setEnabled(false);

            return ii;
        }

        // /////////////////////////////////////////////////////////////
        // HELPERS
        // /////////////////////////////////////////////////////////////
        /**
         * Fills the defined cells, one at a time, with camera data, or a
         * placeholder image, if none is provided
         *
         */
        public void fillCells()
        {
            // Only camera cells are built here; placeholders are made on demand in getView.
            for (int i = 0; i < CanvasFragment.this.cameraCount; i++)
            {
                CanvasFragment.this.cellViews[i] = this.createCellView(i);
            }
            this.notifyDataSetChanged();
            hideLoading(new View[0]);
        }

        /**
         * Creates a cell view from the corresponding layout.
         *
         * @param position
         *            position
         * @return The newly created cell view
         */
        public View createCellView(int position)
        {
            // When cameras is null or has no entry for this position, the cell gets a CanvasItem
            // with a null image view and title, and no video is attached.
            View viewItem = this.inflater.inflate(R.layout.grid_item, null);

            if (CanvasFragment.this.cameras != null
                    && position < CanvasFragment.this.cameras.length
                    && CanvasFragment.this.cameras[position] != null)
            {
                // get the next view in order
                final TextView title = viewItem
                        .findViewById(R.id.grid_item_title);
                title.setText(CanvasFragment.this.cameras[position].getItemName());

                // now store reference to the holding request
                VideoImageView imageView = null;

                final TextView textView = viewItem
                        .findViewById(R.id.grid_item_text);
                textView.setVisibility(View.GONE);

                imageView = viewItem
                        .findViewById(R.id.grid_item_image);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(false);

                final ProgressBar progressBar = viewItem
                        .findViewById(R.id.grid_item_progressBar);
                progressBar.setVisibility(View.VISIBLE);

                // Audio controls are added only when the session has audio enabled and the current
                // activity is CanvasSpinnerActivity or MainSpinnerActivity.
                if (CanvasFragment.this.mainApp.getSession() != null && CanvasFragment.this.mainApp.getSession().supportsIncomingAudio()
                        && (CanvasFragment.this.mainApp.getCurrentActivity()
                        instanceof CanvasSpinnerActivity ||
                        CanvasFragment.this.mainApp.getCurrentActivity() instanceof MainSpinnerActivity)) {
                    if (this.audioPlayer == null) {
                        this.audioPlayer = new ExoPlayerAudio(null, this);
                    }
                    final AudioIcon speakerOnOff = new AudioIcon(context);

                    speakerOnOff.setId(R.id.grid_item_sound);
                    speakerOnOff.setCallbackContext(this);
                    RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    icon_params.addRule(RelativeLayout.BELOW, R.id.titleContainer);
                    icon_params.height = DialogUtils.dipToPixels(30);
                    icon_params.width = DialogUtils.dipToPixels(30);
                    icon_params.addRule(RelativeLayout.ALIGN_PARENT_END);
                    icon_params.setMargins(0, DialogUtils.dipToPixels(5), DialogUtils.dipToPixels(5), 0);
                    speakerOnOff.setBackgroundColor(CanvasFragment.this.getResources().getColor(R.color.black_semitransparent));
                    speakerOnOff.setLayoutParams(icon_params);
                    speakerOnOff.setVisibility(View.GONE);
                    speakerOnOff.setImageResource(R.drawable.speaker_shadow_off_selector);

                    final ConfigItem currentDeviceAudioConfig = CanvasFragment.this.mainApp.getMicrophone(CanvasFragment.this.cameras[position].getItemId());
                    final View view = viewItem.findViewById(R.id.GridItem);

                    RelativeLayout relativeGridItem = (RelativeLayout) view;
                    relativeGridItem.addView(speakerOnOff);

                    // here you need to add audio icon that could be turned on or off into array
                    // because when some other audio source, except the one that you clicked on, is turned on
                    // we shall turn off this one to make sure only one audio is played at a time
                    if (this.audioIcons != null)
                    {
                        this.audioIcons.add(speakerOnOff);
                    }

                    // show the icon only when the device has an audio source
                    if (currentDeviceAudioConfig != null && currentDeviceAudioConfig.getUuid() != null && !currentDeviceAudioConfig.getUuid().toString().isEmpty()) {
                        speakerOnOff.setVisibility(View.VISIBLE);

                        // A Live property of "No" shows the insufficient-rights state and attaches
                        // no touch listener, so the icon cannot be toggled.
                        if (currentDeviceAudioConfig.getProperty("Live") != null && currentDeviceAudioConfig.getProperty("Live").equals("No"))
                            speakerOnOff.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
                        else {
                            speakerOnOff.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View currentView, MotionEvent event) {
                                    // Touches are ignored while the player is not idle. The
                                    // listener always returns true, so it consumes every event.
                                    if (audioPlayer == null) {
                                        audioPlayer = new ExoPlayerAudio(null, CanvasAdapter.this);
                                    }
                                    if (audioPlayer != null && audioPlayer.isIdle()) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            int[] stateSet = {android.R.attr.state_pressed};
                                            speakerOnOff.setImageState(stateSet, false);
                                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                            if (!((AudioIcon) currentView).getAudioState()) {
                                                // Before another source is switched on, all other
                                                // icons are turned off, but only when this device's
                                                // Live property is "Yes".
                                                for (AudioIcon current : audioIcons) {
                                                    if (currentDeviceAudioConfig != null && currentDeviceAudioConfig.getProperty("Live") != null && currentDeviceAudioConfig.getProperty("Live").equals("Yes"))
                                                        current.setAudioStateExplicitly(false);
                                                }
                                                // previousAudio and currentAudio are what
                                                // canTurnAudioOn compares to choose between
                                                // restarting and resuming.
                                                previousAudio = currentAudio;
                                                currentAudio = new AudioSource(currentDeviceAudioConfig);
                                                CanvasFragment.this.mainApp.setPendingSearch(currentAudio.getId());
                                            }

                                            speakerOnOff.onClick(currentView);
                                            int[] stateSet = {-android.R.attr.state_pressed};
                                            speakerOnOff.setImageState(stateSet, false);
                                        } else {
                                            int[] stateSet = {-android.R.attr.state_pressed};
                                            speakerOnOff.setImageState(stateSet, false);
                                        }

                                        if (CanvasFragment.this.adapter != null)
                                            CanvasFragment.this.adapter.notifyDataSetChanged();
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                }

                imageView.setVisibility(View.VISIBLE);
                imageView.setViews(CanvasFragment.this.activity, viewItem
                                .findViewById(R.id.grid_item_motion), viewItem
                                .findViewById(R.id.grid_item_recording),
                        progressBar, textView);
                // the following image view is associated with the respective
                // canvas item
                viewItem.setTag(new CanvasItem(position, imageView,
                        progressBar, textView));
            }
            else
            {
                final ProgressBar progressBar = viewItem
                        .findViewById(R.id.grid_item_progressBar);
                final ImageView imageView = viewItem
                        .findViewById(R.id.grid_item_image);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                viewItem.setTag(new CanvasItem(position, null, progressBar, null));
            }
            return viewItem;
        }

        /**
         * A source other than the previous one restarts the player. Otherwise the player is given
         * the current source as primary and resumed. Either way, a player that is not idle returns
         * false.
         */
        @Override
        public boolean canTurnAudioOn()
        {
            if (this.audioPlayer == null)
                this.audioPlayer = new ExoPlayerAudio(null, this);
            // when this method is called, it will compare current and previous audio sources
            if (!this.currentAudio.equals(this.previousAudio) && this.previousAudio != null)
            {
                if (this.audioPlayer.isIdle())
                {
                    this.audioPlayer.restartWithSources(this.currentAudio, null);
                    return true;
                }
            }
            else
            {
                this.audioPlayer.setPrimarySource(this.currentAudio);

                if (this.audioPlayer.isIdle()) {
                    this.audioPlayer.resume();
                    return true;
                }
            }

            return false;
        }

        /**
         * Stops only when the player exists and is idle, and resets the pending search to "".
         */
        @Override
        public boolean canTurnAudioOff()
        {
            if (this.audioPlayer != null && this.audioPlayer.isIdle()){
                this.audioPlayer.stop();
                CanvasFragment.this.mainApp.setPendingSearch("");
                return true;
            }
            return false;
        }

        @Override
        public void update() {
            this.notifyDataSetChanged();
        }

        @Override
        public void onAudioError(final String message) {
            // The pending search is reset to null here, not to "".
            CanvasFragment.this.mainApp.setPendingSearch((String) null);
            // Nothing is posted once the context has been cleared.
            if (CanvasFragment.this.context != null) {
                CanvasFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // turn off all icons that are not disabled
                        for (AudioIcon icon: audioIcons) {
                            // Icons in the disabled state keep their look; all others are turned
                            // off. A null message turns icons off without showing a toast.
                            if (!icon.getContentDescription().equals("audio_icon_disabled_state"))
                                icon.setAudioStateExplicitly(false);
                        }
                        if (message != null)
                            DialogUtils.makeToast(mainApp.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         *  Stops audio play at position provided from callback parameter
         *
         */
        public void stopAudioAt(int position)
        {
            // turn the audio icon off and release the pending search
            if (this.audioIcons.size() > position && this.audioIcons.get(position).getAudioState()) {
                // Only an icon that is currently on stops the player; an out-of-range position
                // does nothing.
                if (CanvasFragment.this.mainApp != null)
                    CanvasFragment.this.mainApp.setPendingSearch("");

                if (this.audioPlayer != null)
                    this.audioPlayer.cancel();
                audioIcons.get(position).setAudioStateExplicitly(false);
            }
        }

        /**
         * Stops audio play at positions >= the position provided from callback parameter
         *
         * @param position
         */
        public void stopAudioFrom(int position)
        {
            // Stops every icon from position to the end of the list; a position past the end does
            // nothing.
            for (int i = position; i < this.audioIcons.size(); i++)
                stopAudioAt(i);
        }

        /**
         *  Releases the audio player resources
         *
         */
        public void stopAudioPlayer() {
            if (this.audioPlayer != null) {
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
        }
    }
}
