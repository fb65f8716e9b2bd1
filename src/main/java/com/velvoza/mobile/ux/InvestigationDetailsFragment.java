/*
 * Shows one investigation's details and lets the user open its cameras, download an imported
 * export, and delete the investigation or single export packages. onViewCreated reads the
 * SearchResult from the fragment arguments and sets which package rows are visible. It then starts
 * worker threads that fetch fresh details and per-export sizes. Each thread posts a Message to the
 * handler, whose what code (201, 202, 205, 301 to 303) picks the UI update. The investigation
 * field is replaced by the 201 result, and the view and button fields let later handler cases and
 * onResume reach views set up earlier.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.network.Command;
import com.velvoza.mobile.network.ErrorMessages;
import com.velvoza.mobile.download.ExportDownloader;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.SearchResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * mainApplication, sessionManager, connection, the loading layout and the toolbar helpers used
 * here are not declared in this class, so they come from BaseFragment or one of its ancestors.
 */
public class InvestigationDetailsFragment  extends BaseFragment {

	/**
	 * Holds the serialized argument from onViewCreated until the handler's 201 case swaps in the
	 * freshly loaded SearchResult.
	 */
	private SearchResult investigation = null;

	/**
	 * The three time views stay null until updateViews assigns them, and endTimeView is only
	 * assigned for investigations that are neither snapshots nor imported; refreshTimes checks
	 * each for null.
	 */
	private TextView endTimeView = null;
	private TextView modifiedAtView;
	/**
	 * The delete buttons are only looked up when the investigation is not an "Old" package;
	 * confirmDeleteExport compares the clicked view against them to pick the export type.
	 */
	private Button deleteDbButton;
	private Button deleteAviButton;
	private Button deleteMkvButton;
	private TextView startTimeView;
	/**
	 * True when the path equals "Old" (case-sensitive); it sends 202 results to the single
	 * old-package size row instead of the Db/Avi/Mkv rows.
	 */
	private boolean isOldPackage;
	/**
	 * Set only for old packages whose type is JpegExportId or PngExportId; it swaps the start, end
	 * and duration rows for a single snapshot time.
	 */
	private boolean isSnapshot;

	/**
	 * Index i matches the number of divisions by 1024, and each key is resolved to a string
	 * resource by name at runtime.
	 */
	private static String [] sizeUnitKeys = new String [] { "metric_bytes", "metric_KB", "metric_MB", "metric_GB", "metric_TB" };
	
	/**
	 * Static, so it is shared by all instances; it is rebuilt in onViewCreated because it needs
	 * getString, and it serves both as the initial size text and as the text after an export is
	 * cleared.
	 */
	static String zeroSizeText = null;

	/**
	 * Example: 3221225472 bytes divides by 1024 three times (3145728, 3072, 3), so i is 3 and the
	 * result is "3.00" followed by the metric_GB string.
	 */
	private String formatSize(long size){
		double sizeBoundary = size;

		int i = 0;
		// Divides only while the value is at least 1024, so i ends as the index of the largest
		// unit that keeps the value at or above 1.
		for (i = 0; (sizeBoundary >= 1024) && i < sizeUnitKeys.length; sizeBoundary /= 1024){
			++i;
		}

		// getIdentifier returns 0 when no string has that name, and then the method returns null
		// instead of text.
		int resourceId = getResources().getIdentifier(sizeUnitKeys[i], "string", getActivity().getPackageName());
		if (resourceId != 0){
			String sizeUnit = getString(resourceId);
			// Bytes, KB and MB are shown as whole numbers, while GB and TB keep two decimals.
			String formatString = (i > 2) ? "%.2f %s" : "%.0f %s";
			return String.format(formatString, sizeBoundary, sizeUnit);
		}
		else{
			return null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading overlay stays up until the 201 result reaches updateViews, which hides it;
		// while it shows, the delete and help menu items are ignored.
		showLoading();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.investigation_details_form, container, false);

		// Registers the overlay with the base class, so showLoading, hideLoading and
		// getLoadingLayout act on it.
		setLoadingLayout((LoadingLayout) v.findViewById(R.id.loading));

		return v;
	}

	/**
	 * Fills the form from the loaded investigation. Views are found through the application's
	 * current activity, so the 201 case makes sure that activity is set before calling this.
	 */
	private void updateViews(){
		hideLoading();

		if (mainApplication != null) {
			Activity context = mainApplication.getCurrentActivity();
			// The path doubles as the investigation's state; "Imported" is matched ignoring case
			// and hides the time rows, replacing the camera button with a download action.
			boolean isImportedInvestigation = "Imported".equalsIgnoreCase(investigation.getPath());

			TextView nameTextView = (TextView) context.findViewById(R.id.investigationName);
			nameTextView.setText(investigation.getName());

			TextView stateTextView = (TextView) context.findViewById(R.id.investigationState);
			// Only the InProgress state is drawn in the tint color; every other state uses the
			// description color.
			stateTextView.setTextColor(investigation.getPath().equalsIgnoreCase("InProgress") ? 
					context.getResources().getColor(R.color.tint_color) :
						context.getResources().getColor(R.color.descrcolor));

			// The state label comes from a string resource named after the path; if none exists,
			// the label keeps its layout text.
			int resourceId = context.getResources().getIdentifier(investigation.getPath(), "string", context.getPackageName());

			if (resourceId != 0){
				stateTextView.setText(context.getString(resourceId));
			}

			// This formatter is only used for the snapshot time; the other time views go through
			// formatDateTime.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			df.setTimeZone(TimeZone.getDefault());

			modifiedAtView = (TextView) context.findViewById(R.id.investigationModifiedAt);
			// "Modified at" uses getEndTime, while the end-time row uses getUpdated, so the two
			// can differ.
			modifiedAtView.setText(formatDateTime(investigation.getEndTime()));

			TextView createdByTextView = (TextView) context.findViewById(R.id.investigationCreatedBy);
			createdByTextView.setText(investigation.getLocation());

			if(isSnapshot){
				TextView snapShotTimeTextView = (TextView) context.findViewById(R.id.investigationSnapshotTime);
				snapShotTimeTextView.setText(df.format(new Date(investigation.getCreated())));
			}else {
				startTimeView = (TextView) context.findViewById(R.id.investigationStartTime);
				startTimeView.setText(formatDateTime(investigation.getCreated()));

				if (isImportedInvestigation){
					context.findViewById(R.id.investigationEnd).setVisibility(View.GONE);
					context.findViewById(R.id.investigationDuration).setVisibility(View.GONE);
					context.findViewById(R.id.investigationOldPackage).setVisibility(View.GONE);
					context.findViewById(R.id.investigationDbPackage).setVisibility(View.GONE);
					context.findViewById(R.id.investigationAviPackage).setVisibility(View.GONE);
					context.findViewById(R.id.investigationMkvPackage).setVisibility(View.GONE);
					context.findViewById(R.id.investigationImportedPackage).setVisibility(View.VISIBLE);

					TextView importedSize = (TextView) context.findViewById(R.id.investigationImportedSize);
					List<ConfigItem> exports = investigation.getExports();
					// The imported size is the "Size" property of the first export, parsed as a
					// long; with no export list the zero text is shown.
					importedSize.setText(exports == null ? zeroSizeText : formatSize(Long.valueOf(exports.get(0).getProperty("Size")).longValue()));
				}else{
					endTimeView = (TextView) context.findViewById(R.id.investigationEndTime);
					endTimeView.setText(formatDateTime(investigation.getUpdated()));

					TextView durationTimeTextView = (TextView) context.findViewById(R.id.investigationDurationText);
					// Example: a duration of 3723000 ms gives 1 hour, 62 % 60 = 2 minutes and 3723
					// % 60 = 3 seconds, shown as 01:02:03.
					long duration = investigation.getUpdated() - investigation.getCreated();
					durationTimeTextView.setText(String.format(context.getResources().getConfiguration().locale,
																"%02d:%02d:%02d", 
																TimeUnit.MILLISECONDS.toHours(duration), 
																TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1), 
																TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1) ));
				}
			}
			
			// Servers without investigation support never send 202 size results, so the
			// old-package size is read here from the "PackageSize" property.
			if(!mainApplication.getSession().supportsInvestigations()){		
				TextView oldPackageSize = (TextView) context.findViewById(R.id.investigationOldPackageSize);
				long packageSize = Long.parseLong(investigation.getProperties().get("PackageSize"));
				oldPackageSize.setText(formatSize(packageSize));
			}

			// The same button downloads imported investigations and opens cameras for all others.
			Button next = (Button) context.findViewById(R.id.camerasButton);

			if(isImportedInvestigation){
				next.setText(getString(R.string.lbl_download));
				next.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startDownload();
					}
				});
			}else{
				// The camera count appears in the label only when there is more than one camera.
				next.setText((investigation.getCameras().size() > 1) ?
						context.getString(R.string.btn_see_cameras, Integer.valueOf(investigation.getCameras().size())) :
							context.getString(R.string.btn_see_camera));
				next.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openCameras();
					}
				});
			}

			int status = investigation.getStatus();
			// A negative status is turned into a localized message through ErrorMessages, and the
			// action button is hidden so a failed investigation can't be opened or downloaded.
			if (status < 0) {
				TextView error = (TextView) context.findViewById(R.id.investigationError);
				error.setVisibility(View.VISIBLE);

				int messageId = ErrorMessages.getErrorMessageId(status);
				error.setText(context.getString(messageId));

				next.setVisibility(View.GONE);
			} else {
				context.findViewById(R.id.investigationError).setVisibility(View.GONE);
				next.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds a new formatter on each call, so the result follows the current default locale and
	 * time zone; the long is boxed because DateFormat.format(Object) reads a Number as epoch
	 * milliseconds.
	 */
	private String formatDateTime(long miliseconds){
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Long.valueOf(miliseconds));
	}

	/**
	 * Used when there is at most one camera: it previews the first camera over the investigation's
	 * created-to-updated range, with the investigation name as the camera name.
	 */
	private void openCameraPreview() {
		String id = investigation.getCameras().get(0).getUuid().toString();

		Intent cameraPreviewActivity = new Intent(getActivity(), InvestigationCameraPreviewActivity.class);
		cameraPreviewActivity.putExtra("InvestigationId", investigation.getUuid().toString());
		cameraPreviewActivity.putExtra("CameraName", investigation.getName());
		cameraPreviewActivity.putExtra("CameraId", id);
		cameraPreviewActivity.putExtra("CameraStartTime", investigation.getCreated());
		cameraPreviewActivity.putExtra("CameraEndTime", investigation.getUpdated());
		cameraPreviewActivity.putExtra("CameraShowRecords", true);

		cameraPreviewActivity.setAction(Intent.ACTION_VIEW);
		startActivity(cameraPreviewActivity);
	}

	/**
	 * With more than one camera, it opens MultiCameraActivity in investigations mode with the
	 * whole camera list and the same time range; otherwise it falls back to the single-camera
	 * preview.
	 */
	private void openCameras() {
		if (investigation.getCameras().size() > 1) {
			Intent multiCameraActivity = new Intent(getActivity(), MultiCameraActivity.class);
			multiCameraActivity.putExtra("MultiCameraFragmentType", MultiCameraActivity.CameraFragmentType.MultiCameraFragment_Investigations);
			multiCameraActivity.putExtra("MultiCameraTitle", investigation.getName());
			multiCameraActivity.putExtra("InvestigationId", investigation.getUuid().toString());
			multiCameraActivity.putExtra("CameraName", investigation.getName());

			Bundle bundle = new Bundle();
			// The cameras are copied into an ArrayList so they can be stored as a Serializable in
			// the nested Bundle under "RelatedCameras".
			java.util.List<com.velvoza.xpmobilesdk.communication.ConfigItem> list = new ArrayList<com.velvoza.xpmobilesdk.communication.ConfigItem>(investigation.getCameras());

			bundle.putSerializable("RelatedCameras", ((ArrayList<ConfigItem>) list));
			multiCameraActivity.putExtra("RelatedCameras", bundle);

			multiCameraActivity.putExtra("CameraStartTime", investigation.getCreated());
			multiCameraActivity.putExtra("CameraEndTime", investigation.getUpdated());
			multiCameraActivity.putExtra("CameraShowRecords", true);
			multiCameraActivity.putExtra("CameraShowLivePiP", false);
			startActivity(multiCameraActivity);
		} else {
			openCameraPreview();
		}
	}

	/**
	 * Hands the first export to an ExportDownloader; nothing happens when the investigation has no
	 * export list.
	 */
	private void startDownload() {
		List<ConfigItem> exports = investigation.getExports();
		if (exports != null){
			ConfigItem exportItem = exports.get(0);
			ExportDownloader downloader = new ExportDownloader(getActivity(), exportItem);

			downloader.start();
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, so the
	 * results posted by the worker threads below are applied there, not on the workers.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//Load investigation details
			case 201: 
				// A null result means loading failed and the error dialog is shown. When the
				// fragment is no longer added, the result is still stored but the views are left
				// alone.
				if ((SearchResult)msg.obj != null) {
					investigation = (SearchResult)msg.obj;
					if (isAdded()){
						if (mainApplication.getCurrentActivity() == null) {
							mainApplication.setCurrentActivity(getActivity());
						}
						updateViews();
					}
				} else {
					DialogUtils.createAlertBuilder(getActivity(), -1)
					.setTitle(R.string.investigation_error)
					.setMessage(R.string.investigation_loadErrorMessage)
					.setPositiveButton(R.string.dlgOKBtn, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On the drawer-based main screen, OK opens the drawer and removes the
							// overlay; in any other activity it closes the screen.
							if (getActivity() != null) {
								if (getActivity() instanceof MainSpinnerActivity) {
									((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
									hideLoading();
								} else {
									getActivity().finish();
								}
							}
						}
					}).show();
				}
				break;
				//Removing investigation
			case 205: 
				// 205 carries the delete result, and null means success. With a drawer layout
				// present, the first InvestigationListFragment found is reloaded and this fragment
				// is removed; otherwise the activity is finished.
				if (msg.obj == null) {
					if (getActivity().findViewById(R.id.drawer_layout) != null) {
						if (getActivity() instanceof MainSpinnerActivity){
							((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);

							for (int fragmentIndex = 0; fragmentIndex < getFragmentManager().getFragments().size(); fragmentIndex++){
								if (getFragmentManager().getFragments().get(fragmentIndex) instanceof InvestigationListFragment){
									((InvestigationListFragment)getFragmentManager().getFragments().get(fragmentIndex)).loadInvestigations();
									break;
								}
							}
						}


						getActivity().getSupportFragmentManager().beginTransaction().remove(InvestigationDetailsFragment.this).commit();
					} else {
						getActivity().finish();
					}
				} else {
					// The ErrorInfo is cast but not shown; the dialog uses a fixed delete-error
					// message titled with the investigation name.
					ErrorInfo error = (ErrorInfo)msg.obj;
					DialogUtils.createAlertBuilder(getActivity(), -1)
					.setTitle(investigation.getName())
					.setMessage(R.string.investigation_deleteErrorMessage)
					.setPositiveButton(R.string.dlgOKBtn, null)
					.show();
				}
				break;
			case 202: // Load export details
				// Results that arrive empty or after the fragment is detached are dropped.
				if (msg.obj != null && isAdded()) {
					Command.ExportSubItem exportSubItem = (Command.ExportSubItem)msg.obj;
					// An old package has a single size row, so the export size goes there with no
					// id matching.
					if (isOldPackage) {
						TextView packageSize = (TextView) getActivity().findViewById(R.id.investigationOldPackageSize);
						packageSize.setText(formatSize(exportSubItem.getSize()));
					} else {
						// Finds the property whose value equals this export's id; the property key
						// decides which row gets the size and whose delete button becomes visible.
						// The search stops at the first match.
						Set<String> properties = investigation.getProperties().keySet();
						for (String key : properties) {
							if (investigation.getProperties().get(key).equalsIgnoreCase(exportSubItem.getId())) {
								if (key.equalsIgnoreCase("DbExportId")) {
									TextView dbSize = (TextView) getActivity().findViewById(R.id.investigationDbSize);
									dbSize.setText(formatSize(exportSubItem.getSize()));
									deleteDbButton.setVisibility(View.VISIBLE);
								} else if (key.equalsIgnoreCase("AviExportId")) {
									TextView aviSize = (TextView) getActivity().findViewById(R.id.investigationAviSize);
									aviSize.setText(formatSize(exportSubItem.getSize()));
									deleteAviButton.setVisibility(View.VISIBLE);
								} else if (key.equalsIgnoreCase("MkvExportId")) {
									TextView mkvSize = (TextView) getActivity().findViewById(R.id.investigationMkvSize);
									mkvSize.setText(formatSize(exportSubItem.getSize()));
									deleteMkvButton.setVisibility(View.VISIBLE);
								}
								break;
							}
						}
					}
				}
				break;
			case 301: // Clear Database
				// 301 to 303 carry the clear result for one export type. On success, the row goes
				// back to the zero text and its button becomes INVISIBLE, which keeps its layout
				// space.
				if (msg.obj == null) {
					TextView dbSize = (TextView) getActivity().findViewById(R.id.investigationDbSize);
					dbSize.setText(zeroSizeText);
					deleteDbButton.setVisibility(View.INVISIBLE);
				} else {
					showDeleteExportError((ErrorInfo)msg.obj);
				}
				break;
			case 302: // Clear AVI
				if (msg.obj == null) {
					TextView aviSize = (TextView) getActivity().findViewById(R.id.investigationAviSize);
					aviSize.setText(zeroSizeText);
					deleteAviButton.setVisibility(View.INVISIBLE);
				} else {
					showDeleteExportError((ErrorInfo)msg.obj);
				}
				break;
			case 303: // Clear MKV
				if (msg.obj == null) {
					TextView mkvSize = (TextView) getActivity().findViewById(R.id.investigationMkvSize);
					mkvSize.setText(zeroSizeText);
					deleteMkvButton.setVisibility(View.INVISIBLE);
				} else {
					showDeleteExportError((ErrorInfo)msg.obj);
				}
				break;
			} // switch
		}
	};

	/**
	 * Fetches playback entries for one export id on a worker thread and posts only the first
	 * entry, or null if there are none, under the given what code.
	 */
	private void loadExportDetails(final String exportId, final int messageWhat) {
		Thread load = new Thread("Load investigation export details") {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = messageWhat;
				List<Command.ExportSubItem> exports = mainApplication.getPlaybackEntries(exportId);
				msg.obj = (exports != null && exports.size() > 0) ? exports.get(0) : null;
				handler.sendMessage(msg);
			}
		};
		load.start();
	}

	/**
	 * Maps the clicked delete button to an export type string and a result code; clicks from any
	 * other view are ignored.
	 */
	private void confirmDeleteExport(View v) {
		final String exportType;
		final int messageWhat;
		String title = null;

		if (v.equals(deleteDbButton)) {
			exportType = "Db";
			messageWhat = 301;
			title = getString(R.string.lbl_database_package);
		} else if (v.equals(deleteAviButton)) {
			exportType = "Avi";
			messageWhat = 302;
			title = getString(R.string.lbl_avi_package);
		} else if (v.equals(deleteMkvButton)) {
			exportType = "Mkv";
			messageWhat = 303;
			title = getString(R.string.lbl_mkv_package);
		} else {
			return;
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button starts work; Cancel just closes the dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Thread thread = new Thread("Delete investigation export") {
						@Override
						public void run() {
							// The call named startExportDownload is what runs after the delete
							// confirmation, with the investigation uuid and the type string. Its
							// ErrorInfo is posted as-is, and the handler reads null as success.
							ErrorInfo error = mainApplication.startExportDownload(investigation.getUuid().toString(), exportType);

							Message msg = new Message();
							msg.what = messageWhat;
							msg.obj = error;
							handler.sendMessage(msg);
						}
					};
					thread.start();
				}
			}
		};

		DialogUtils.createAlertBuilder(getActivity(), -1)
		.setTitle(title)
		.setMessage(R.string.investigation_deleteExportMessage)
		.setPositiveButton(R.string.dlgDeleteBtn, dialogClickListener)
		.setNegativeButton(R.string.dlgCancelBtn, dialogClickListener)
		.show();
	}

	/**
	 * The error argument is not used; the message is a fixed export-delete error titled with the
	 * investigation name.
	 */
	private void showDeleteExportError(ErrorInfo error) {
		DialogUtils.createAlertBuilder(getActivity(), -1)
		.setTitle(investigation.getName())
		.setMessage(R.string.investigation_deleteExportErrorMessage)
		.setPositiveButton(R.string.dlgOKBtn, null)
		.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case android.R.id.home:
			MainApplication.communicationChannel.register(connection);
			getActivity().finish();
			break;

		case R.id.item_delete:
			// Check if loading is not active
			if ((getLoadingLayout() != null) && !getLoadingLayout().isShowing())
				confirmDeleteInvestigation();
			break;

		case R.id.item_milestone:
			// Check if loading is not active
			if ((getLoadingLayout() != null) && !getLoadingLayout().isShowing())
				mainApplication.openHelp();
			break;
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, the options menu callbacks, including onOptionsItemSelected, are not
		// delivered to this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing and resuming the session manager follows the fragment lifecycle, and resume gets
		// the current activity.
		sessionManager.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		sessionManager.resume(getActivity());

		// Re-formats the shown times, so they follow the default locale and time zone in effect
		// when the user returns.
		refreshTimes();
	}

	/**
	 * Updates only the time views that updateViews has already assigned; before the first 201
	 * result, all three are null and nothing changes.
	 */
	private void refreshTimes() {
		if (investigation != null) {
			if (modifiedAtView != null){
				modifiedAtView.setText(formatDateTime(investigation.getEndTime()));
			}

			if (startTimeView != null){
				startTimeView.setText(formatDateTime(investigation.getCreated()));
			}

			if (endTimeView != null){
				endTimeView.setText(formatDateTime(investigation.getUpdated()));
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setToolbarTitle(getString(R.string.investigations_list_title));

		// The delete icon is added to the action bar only when the base class provides an
		// action-bar layout; it opens the same confirmation as the menu item.
		if (getActionBarLayout() != null) {
			ImageButton deleteButton = new ImageButton(getActivity());

			LinearLayout.LayoutParams deleteButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			deleteButtonParams.gravity =  Gravity.CENTER_VERTICAL;
			deleteButton.setLayoutParams(deleteButtonParams);
			deleteButton.setImageResource(R.drawable.delete_selector);
			deleteButton.setBackground(null);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDeleteInvestigation();
				}
			});

			getActionBarLayout().addView(deleteButton);
		}

		investigation = (SearchResult) getArguments().getSerializable("investigation");
		// Must be set before the package rows below use it as their initial size text.
		zeroSizeText = "0 " + getString(R.string.metric_bytes);
		View.OnClickListener packageDeletionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteExport(v);
			}
		};

		isOldPackage = investigation.getPath().equals("Old");

		// Update all visual layout for old or new packages
		if (isOldPackage) {
			getActivity().findViewById(R.id.investigationOldPackage).setVisibility(View.VISIBLE);
			TextView packageTitle = (TextView) getActivity().findViewById(R.id.investigationOldPackageName);

			String packageType;
			// With investigation support, the package type is the first property key; otherwise it
			// is the value of the "PackageType" property.
			if(mainApplication.getSession().supportsInvestigations()){
				packageType = investigation.getProperties().keySet().iterator().next();
			}else{
				packageType = investigation.getProperties().get("PackageType");
			}

			// Only the JPEG and PNG types set isSnapshot, which later picks the snapshot-time row
			// here and in updateViews.
			if (packageType.equalsIgnoreCase("JpegExportId")) {
				packageTitle.setText(getString(R.string.lbl_jped_package));
				isSnapshot = true;
			} else if (packageType.equalsIgnoreCase("PngExportId")) {
				packageTitle.setText(getString(R.string.lbl_png_package));
				isSnapshot = true;
			} else if (packageType.equalsIgnoreCase("DbExportId")) {
				packageTitle.setText(getString(R.string.lbl_database_package));
			} else if (packageType.equalsIgnoreCase("AviExportId")) {
				packageTitle.setText(getString(R.string.lbl_avi_package));
			} else if (packageType.equalsIgnoreCase("MkvExportId")) {
				packageTitle.setText(getString(R.string.lbl_mkv_package));
			}

			if(isSnapshot){
				getActivity().findViewById(R.id.investigationSnapshot).setVisibility(View.VISIBLE);
			}else {	
				getActivity().findViewById(R.id.investigationStart).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.investigationEnd).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.investigationDuration).setVisibility(View.VISIBLE);
			}
			
			TextView oldPackageSize = (TextView) getActivity().findViewById(R.id.investigationOldPackageSize);
			oldPackageSize.setText(zeroSizeText);
		} else {
			// Prepare start/end time labels
			getView().findViewById(R.id.investigationStart).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.investigationEnd).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.investigationDuration).setVisibility(View.VISIBLE);

			// Prepare database package layout
			getView().findViewById(R.id.investigationDbPackage).setVisibility(View.VISIBLE);
			TextView dbSize = (TextView) getActivity().findViewById(R.id.investigationDbSize);
			dbSize.setText(zeroSizeText);

			// Assign database package buttons
			deleteDbButton = (Button) getActivity().findViewById(R.id.btnDeleteDb);
			deleteDbButton.setOnClickListener(packageDeletionClickListener);

			// Prepare AVI video package item
			getView().findViewById(R.id.investigationAviPackage).setVisibility(View.VISIBLE);
			TextView aviSize = (TextView) getActivity().findViewById(R.id.investigationAviSize);
			aviSize.setText(zeroSizeText);

			// Assign AVI package buttons
			deleteAviButton = (Button) getActivity().findViewById(R.id.btnDeleteAvi);
			deleteAviButton.setOnClickListener(packageDeletionClickListener);

			// Prepare MKV video package item
			getView().findViewById(R.id.investigationMkvPackage).setVisibility(View.VISIBLE);
			TextView mkvSize = (TextView) getActivity().findViewById(R.id.investigationMkvSize);
			mkvSize.setText(zeroSizeText);

			// Assign MKV package buttons
			deleteMkvButton = (Button) getActivity().findViewById(R.id.btnDeleteMkv);
			deleteMkvButton.setOnClickListener(packageDeletionClickListener);
		}

		// Offline or without an application object, nothing is fetched, and the form keeps only
		// what was set above.
		if ((mainApplication == null) || !sessionManager.isOnlineAndConnected()) {
			return;
		}

		if (investigation != null){
			// Fetches the details on a worker thread and hands the result to the handler as a 201
			// message.
			Thread updateThread = new Thread("Load investigation details") {
				@Override
				public void run() {
					boolean isImportedInvestigation = "Imported".equalsIgnoreCase(investigation.getPath());
					// The 201 message carries the freshly loaded item, and the handler stores it
					// in the field. A null result shows the load error
					// dialog.
					SearchResult loaded = mainApplication.getExport(investigation.getUuid().toString(), isImportedInvestigation);

					Message updateMessage = new Message();
					updateMessage.what = 201; // 201: investigation details loaded
					updateMessage.obj = loaded;
					handler.sendMessage(updateMessage);
				}
			};

			updateThread.start();

			// One background size lookup is started for each property value, and each posts its
			// own 202 result, so the rows can fill in any order.
			if(mainApplication.getSession().supportsInvestigations()){
				Set<String> properties = investigation.getProperties().keySet();
				for (String key : properties) {
					loadExportDetails(investigation.getProperties().get(key), 202); // 202: investigation export details loaded
				}
			}

		} else {
			// With no investigation argument there is nothing to show, so the activity is closed.
			getActivity().finish();
		}
	}

	/**
	 * Asks for confirmation and then, on a worker thread, runs prepareExport with the
	 * investigation uuid; the ErrorInfo it returns is posted as message 205.
	 */
	private void confirmDeleteInvestigation() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Thread thread = new Thread("Delete investigation") {
						@Override
						public void run() {
							ErrorInfo error = mainApplication.prepareExport(investigation.getUuid().toString());

							Message msg = new Message();
							msg.what = 205;
							msg.obj = error;
							handler.sendMessage(msg);
						}
					};
					thread.start();
				}
			}
		};

		DialogUtils.createAlertBuilder(getActivity(), -1)
		.setTitle(investigation.getName())
		.setMessage(R.string.investigation_deleteMessage)
		.setPositiveButton(R.string.dlgDeleteBtn, dialogClickListener)
		.setNegativeButton(R.string.dlgCancelBtn, dialogClickListener)
		.show();
	}
}
