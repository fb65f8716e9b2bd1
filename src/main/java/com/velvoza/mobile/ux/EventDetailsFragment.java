/*
 * Shows one access-control event: its source, reason, local time and date, any credential holder
 * data, a related camera thumbnail, and buttons to play the cameras or open the related door.
 * onCreate reads the event from the fragment arguments and looks up door data through
 * MainApplication. onActivityCreated then selects the first camera and builds the views, and the
 * ThumbnailLoader callbacks fill the thumbnail or step on to the next camera. onResume hands
 * connection handling to the shared ConnectionBannerManager and stores it in sessionManager, and
 * onPause depends on that field being set.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvoza.mobile.EventItem;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

// Uses the Access Control feature
public class EventDetailsFragment extends CameraLauncher implements ThumbnailLoader.ThumbnailListener {

    /**
     * Static, so it is shared by every instance of this fragment and keeps the last bound button
     * after its view is gone. onConfigurationChanged and adjustLayout invalidate it only when it
     * is set.
     */
    private static Button viewDoorButton;
    private ArrayList<ConfigItem> cameras;
    private String accessSystem;
    private String sourceName;
    private String sourceId;
    private long timestamp;
    private String reason;
    private String message;
    private AccessControlFragment.CredentialHolder cardHolder;
    /**
     * Set in onCreate from the source id. Its fields become the door screen arguments, and when it
     * is null the door button keeps the visibility the layout gives it.
     */
    private EventItem.EventItemGroup doorInfo;
    /**
     * Count of access-control systems. The system-name row appears only when this is above 1, and
     * the value is forwarded to the door screen.
     */
    private int systemCount;
    private ImageView playIcon;
    private TextView noCamerasText;
    private ScrollView scrollView;
    private Button playbackButton;
    private TextView cameraNameText;
    private TextView eventDateText;
    private ImageView thumbnailView;
    private TextView eventTimeText;
    private ThumbnailLoader thumbnailLoader;
    private TextView eventMessageText;
    private TextView eventPlaceText;
    private TextView cardHolderNameText;
    private TextView accessSystemText;
    private TextView cardHolderDescText;
    private Dialog loadingDialog;
    private ImageView cardHolderImage;

    private MainApplication app = null;

    private ConfigItem selectedCamera = null;
    /**
     * Index in cameras of the camera whose thumbnail is requested. It only grows, one step per
     * failed thumbnail, and stops at the last camera.
     */
    private int cameraIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing string arguments become empty strings rather than null, so later setText and
        // isEmpty calls always get a value.
        if (getArguments() != null) {
            systemCount = getArguments().getInt("AccessControlSystemsCount");

            accessSystem = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") : "";
            sourceName = getArguments().getString("EVENT_ITEM_SOURCE") != null ? getArguments().getString("EVENT_ITEM_SOURCE") : "";
            sourceId = getArguments().getString("EVENT_ITEM_SOURCE_ID") != null ? getArguments().getString("EVENT_ITEM_SOURCE_ID") : "";
            message = getArguments().getString("EVENT_ITEM_MESSAGE") != null ? getArguments().getString("EVENT_ITEM_MESSAGE") : "";
            // A missing key also reads as 0, so both branches give the stored value.
            timestamp = getArguments().getLong("EVENT_ITEM_TIMESTAMP") != 0 ? getArguments().getLong("EVENT_ITEM_TIMESTAMP") : 0;
            reason = getArguments().getString("EVENT_ITEM_REASON") != null ? getArguments().getString("EVENT_ITEM_REASON") : "";
            // These are unchecked casts of serializable extras, and either result is null when its
            // key is absent.
            cameras = (ArrayList<ConfigItem>) getArguments().getSerializable("ITEM_CAMERAS");
            cardHolder = (AccessControlFragment.CredentialHolder) getArguments().getSerializable("EVENT_ITEM_CARDHOLDER_DATA");
        }

        app = (MainApplication) getActivity().getApplication();
        // doorInfo is null when the application finds no access-control event for this source id.
        doorInfo = (EventItem.EventItemGroup) app.findAccessControlEvent(sourceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The camera must be chosen before setupViews, which requests its thumbnail and fills in
        // its label.
        selectCurrentCamera();
        setToolbarTitle(this.message);
        setupViews();
    }

    // Triggered when Thumbnail image has been loaded
    @Override
    public void onThumbnailLoaded(long requestId, Bitmap bitmap) {
        // The bitmap is shown only when isDetached() is false and at least one camera exists.
        if (!isDetached()) {
            if (cameras != null && cameras.size() > 0) {
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnailView.setBackgroundColor(Color.BLACK);
                thumbnailView.setImageBitmap(bitmap);
            }
        }
    }

    // Falls back to the next camera when a thumbnail could not be loaded
    @Override
    public void onThumbnailFailed(long requestId) {
        // The placeholder icon is set first, then the next camera is requested with the same
        // timestamp. For example, with three cameras that all fail, indexes 0, 1 and 2 are tried
        // in turn, and the third failure leaves the icon in place.
        thumbnailView.setImageResource(R.drawable.alarm_with_cameras_icon);
        if (cameras != null && cameras.size() > 0) {
            if (cameraIndex < cameras.size() - 1) {
                cameraIndex++;
                selectCurrentCamera();
                thumbnailLoader.requestThumbnail(selectedCamera.getUuid().toString(), timestamp);
            }
        }
    }

    // Triggered when device is rotated
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // thumbnailView stays null until setupViews has run, so a change that arrives earlier
        // skips the resize.
        if (thumbnailView != null) {
            adjustLayout(newConfig);
        }
        if (viewDoorButton != null) {
            viewDoorButton.invalidate();
        }
    }

    /**
     * With no cameras, selectedCamera is left as it is (null at first). A non-empty list needs
     * cameraIndex to stay below its size.
     */
    private void selectCurrentCamera() {
        // Obtain camera to display
        if (cameras != null && cameras.size() > 0) {
            selectedCamera = cameras.get(cameraIndex);
        }
    }

    private void setupViews() {
        scrollView = (ScrollView) getActivity().findViewById(R.id.scrollEvents);
        // Button to switch to camera playback
        playbackButton = (Button) getActivity().findViewById(R.id.playbackButton);

        noCamerasText = (TextView) getActivity().findViewById(R.id.txtNoRelatedCameras);
        // Made visible only for a null or empty list; otherwise the view keeps its layout
        // visibility.
        if (cameras == null || cameras.size() < 1) {
            noCamerasText.setVisibility(View.VISIBLE);
        }

        thumbnailView = (ImageView) getActivity().findViewById(R.id.eventThumbnail);
        // Tapping the thumbnail does the same as the playback button: it opens the cameras at the
        // event time with the event message.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameras(cameras, sourceName, timestamp, message);
            }
        });

        // Get reference to play icon
        playIcon = (ImageView) getActivity().findViewById(R.id.imagePlay);

        // Adjust thumbnail display for current device orientation
        adjustLayout(getResources().getConfiguration());
        cameraNameText = (TextView) getActivity().findViewById(R.id.txtCameraName);
        // A new loader is created on each setupViews call, and this fragment registers for both
        // callbacks before the first request is made.
        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.addListener(this);

        // Load camera thumbnail image
        if (selectedCamera != null) {
            thumbnailLoader.requestThumbnail(selectedCamera.getUuid().toString(), timestamp);
            cameraNameText.setText(selectedCamera.getType());
        }

        eventPlaceText = (TextView) getActivity().findViewById(R.id.txtEventPlace);
        eventPlaceText.setText(sourceName);

        eventMessageText = (TextView) getActivity().findViewById(R.id.txtEventMessage);
        // With an empty reason, the message view keeps its layout text; the event message goes to
        // the toolbar title instead.
        if (!reason.isEmpty()) {
            eventMessageText.setText(reason);
        }

        Date date = new Date(timestamp);

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");

        // Display event timestamp
        eventTimeText = (TextView) getActivity().findViewById(R.id.txtEventTime);
        // The time uses the locale's medium time style in the default zone, while the date uses
        // the fixed pattern below. For example, a timestamp of 0 with zone UTC and an English
        // locale gives the date Jan 01, 1970.
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        // Show the event time in local time zone
        dateFormat.setTimeZone(TimeZone.getDefault());
        eventTimeText.setText(dateFormat.format(date));
        sdf = new SimpleDateFormat("MMM dd, yyyy");
        eventDateText = (TextView) getActivity().findViewById(R.id.txtEventDate);
        eventDateText.setText(sdf.format(date));

        // The holder panel appears only when holder data was passed in the arguments.
        if (cardHolder != null) {
            getActivity().findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);

            cardHolderImage = (ImageView) getActivity().findViewById(R.id.imgCardHolderImage);
            if (cardHolder.pictureData != null && cardHolder.pictureData.getBytes() != null) {
                // pictureData is read as Base64 text and then decoded as an image. Invalid Base64
                // makes Base64.decode throw, and bytes that BitmapFactory cannot read give null,
                // which leaves the view visible but empty.
                byte[] decodedString = Base64.decode(cardHolder.pictureData.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                cardHolderImage.setVisibility(View.VISIBLE);
                cardHolderImage.setImageBitmap(decodedByte);
            } else {
                cardHolderImage.setVisibility(View.GONE);
            }

            cardHolderNameText = (TextView) getActivity().findViewById(R.id.txtCardHolderName);
            cardHolderNameText.setText(cardHolder.name);

            cardHolderDescText = (TextView) getActivity().findViewById(R.id.txtCardHolderDescription);
            cardHolderDescText.setText(cardHolder.roleNames);

            if (cardHolder.properties != null) {
                for (ConfigItem item : cardHolder.properties) {
                    if (item != null) {
                        // Each non-null property gets its own row inflated without a parent. The
                        // row is attached to the list only after the URL test below.
                        View propertiesListItem = LayoutInflater.from(getActivity()).inflate(
                                R.layout.access_ctrl_cardholder_details_list_item, null);

                        TextView propertyDescription = (TextView) propertiesListItem
                                .findViewById(R.id.cardHolderDetailsListItemDescription);
                        // Name and value are read by fixed property keys, and the value is read
                        // again for the URL test.
                        propertyDescription.setText(item.getProperty("AccessControlCredentialHolderPropertyName"));

                        TextView propertyValue = (TextView) propertiesListItem
                                .findViewById(R.id.cardHolderDetailsListItemValue);
                        propertyValue.setText(item
                                .getProperty("AccessControlCredentialHolderPropertyValue"));

                        // The list is looked up again for each property, and rows are appended in
                        // the order of cardHolder.properties.
                        LinearLayout list = (LinearLayout) getActivity().findViewById(R.id.cardHolderDetailsPropertiesList);

                        // Properties whose value is a web URL are not listed
                        if (!Patterns.WEB_URL.matcher(item
                                .getProperty("AccessControlCredentialHolderPropertyValue"))
                                .matches()) {
                            list.addView(propertiesListItem);
                        }
                    }
                }
            }
        }

        if (doorInfo != null) {
            // The button is stored in the static field, so a configuration change in any instance
            // of this fragment invalidates it.
            viewDoorButton = (Button) getActivity().findViewById(R.id.btnViewDoor);
            viewDoorButton.setVisibility(View.VISIBLE);
            viewDoorButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The loading dialog is indeterminate and has an empty title. It is closed on
                    // the error path and in onPause, but not before the door activity starts.
                    loadingDialog = ProgressDialog.show(getActivity(), "",
                            getString(R.string.accessControlLoadingDetails), true);

                    // The door check runs on a new thread, and showErrorDialog posts its alert
                    // back to the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            if (doorInfo != null && doorInfo.title != null) {
                                String doorSystem = doorInfo.summary;

                                // Verify that the corresponding door is still available
                                if (app.getAccessControlDoor(doorInfo.title) == null) {
                                    showErrorDialog(getString(R.string.accessControlDoorDisabledMessage, doorSystem));
                                    loadingDialog.dismiss();
                                } else {
                                    // The arguments map doorInfo onto the door screen keys: title
                                    // becomes the id, subtitle the name and label the door type;
                                    // summary and details become the system name and id; and the
                                    // three lists become category, commands and cameras.
                                    Bundle args = new Bundle();
                                    args.putSerializable("ITEM_ID", doorInfo.title);

                                    args.putSerializable("ITEM_NAME", doorInfo.subtitle);

                                    args.putSerializable("DOOR_TYPE", doorInfo.label);

                                    args.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", doorInfo.summary);

                                    args.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", doorInfo.details);

                                    args.putSerializable("DOOR_CATEGORY", doorInfo.groupItems);

                                    args.putSerializable("ITEM_COMMANDS", doorInfo.extraItems);

                                    args.putSerializable("ITEM_CAMERAS", doorInfo.items);

                                    args.putSerializable("AccessControlSystemsCount", systemCount);

                                    Intent intent = new Intent().putExtras(args).setAction(
                                            "android.intent.action.VIEW").setClass(getActivity(),
                                            DoorDetailsActivity.class);

                                    startActivity(intent);
                                }
                            }
                        }
                    }).start();
                }
            });
        }

        // When there is one system or none, the row keeps its layout visibility and accessSystem
        // is not shown.
        if (systemCount > 1) {
            getActivity().findViewById(R.id.layoutSystem).setVisibility(View.VISIBLE);

            accessSystemText = (TextView) getActivity().findViewById(R.id.txtAccessControlSystem);
            accessSystemText.setText(accessSystem);
        }

        // Handle click on button
        playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameras(cameras, sourceName, timestamp, message);
            }
        });

        // Show or hide returned cameras button
        if (cameras == null || cameras.size() == 0) {
            // With no cameras, the playback button is hidden, matching the no-cameras text shown
            // earlier.
            playbackButton.setVisibility(View.GONE);
        } else {
            if (cameras.size() > 1) {
                // When there are two or more cameras, change the text of the button to the number of cameras
                playbackButton.setVisibility(View.VISIBLE);
                // Format string to include multiple cameras
                playbackButton.setText(getString(R.string.btn_see_cameras_alarm_details, cameras.size()));
            } else if (cameras.get(0).getUuid().equals("00000000-0000-0000-0000-000000000000") && cameras.size() <= 1) {
                // A zero UUID stands for no camera, so the button is hidden
                playbackButton.setVisibility(View.GONE);
            } else if (!cameras.get(0).getUuid().equals("00000000-0000-0000-0000-000000000000") && cameras.size() <= 1) {
                // Single camera: show the button with the single camera label
                playbackButton.setVisibility(View.VISIBLE);
                playbackButton.setText(getResources().getString(R.string.btn_see_camera));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Sizes the thumbnail from the full display height. On a screen 1920 pixels high, portrait
     * gives a height of 640 and landscape gives 960.
     */
    private void adjustLayout(Configuration newConfig) {
        // Layout parameters for the thumbnail image view
        FrameLayout.LayoutParams layoutParams;

        // Thumbnail height is a third of the screen height in portrait, half otherwise
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 3);
        } else {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2);
        }

        // Assign new layout parameters to resize thumbnail view
        thumbnailView.setLayoutParams(layoutParams);

        // Adjust no cameras text view position
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeResource read only the icon's size into outHeight,
        // without allocating a bitmap.
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.alarm_with_cameras_icon, bmpFactoryOptions);
        noCamerasText.setHeight(layoutParams.height);
        // Puts the text below the thumbnail's midpoint by the icon height. For example, a height
        // of 640 and an icon 96 high give a top padding of 416.
        int textTopPadding = (layoutParams.height / 2) + bmpFactoryOptions.outHeight;
        noCamerasText.setPadding(0, textTopPadding, 0, 0);
        noCamerasText.invalidate();
        thumbnailView.invalidate();
        playIcon.invalidate();
        scrollView.invalidate();
        if (viewDoorButton != null) {
            viewDoorButton.invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching the instance here also makes this activity the manager's context; onPause uses
        // this field.
        sessionManager = ConnectionBannerManager.getInstance(getActivity());

        // When online, the manager's handlers are registered. Otherwise only the lost-connection
        // dialog is shown, and this call registers no handlers.
        if (sessionManager.isOnlineAndConnected()) {
            sessionManager.resume(getActivity());
        } else {
            sessionManager.showConnectionLostDialog();
        }
    }

    @Override
    public void onPause() {
        // The door loading dialog is closed so it is not left over the paused activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // The banner is hidden before pause releases the manager's handlers and dialog.
        sessionManager.hideBanner();
        super.onPause();

        onSaveInstanceState(new Bundle());

        sessionManager.pause();
    }

    /**
     * Callable from any thread because the work is posted to the UI thread, where any loading
     * dialog is closed before the alert is built.
     */
    public void showErrorDialog(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity(), -1);
                builder.setMessage(message);
                builder.setPositiveButton(
                        R.string.dlgSetBtn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog dialog = builder.create();
                // The positive button exists only once the dialog is shown, so its colour is set
                // in the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dlg) {
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });

                dialog.show();
            }
        });
    }
}
