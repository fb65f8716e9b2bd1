package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.ux.CreateInvestigationActivity;
import com.velvoza.mobile.ux.InvestigationCameraPreviewActivity;
import com.velvoza.mobile.ux.InvestigationDetailsActivity;
import com.velvoza.mobile.ux.InvestigationListFragment;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.MultiCameraActivity;
import com.velvoza.mobile.ux.PlaybackActivity;
import com.velvoza.standin.StandInServer;
import com.velvoza.xpmobilesdk.communication.SearchResult;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The investigations section: list, details, create from playback, preview, delete, download. */
@RunWith(RobolectricTestRunner.class)
public class InvestigationsTest {
    private static final String BREAK_IN = "Break-in at the rear door";
    private StandInServer server;
    /**
     * Set by openList; openDetails reads the intent that a row tap started from it.
     */
    private MainSpinnerActivity main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
    }

    @After
    public void tearDown() {
        // Runs before the server stops, while the current server is still known.
        ConnectionManager.setState(ConnectionManager.getCurrentServer().getId(), 0); // static: the next test logs in again
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Asserts inside, so a timeout fails the test right here instead of returning false to the
        // caller.
        assertTrue(StandIn.await(15000, 50, condition));
    }

    /** Login → main screen on the investigations section; waits for the list. */
    private ListView openList() throws InterruptedException {
        // The StartupSpinnerItemId extra 1 opens the main screen directly on the investigations
        // section.
        main = Robolectric.buildActivity(MainSpinnerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 1))
                .setup().get();
        // The section's fragment sits in section_content; here it is cast to the list fragment to
        // reach its ListView.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.section_content);
        ListView list = ((InvestigationListFragment) f).getListView();
        // Waits for laid-out row views, not just adapter items, because openDetails clicks a child
        // view.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    private static int row(ListView list, String name) {
        // Linear search by each SearchResult's name over the adapter's items.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((SearchResult) list.getAdapter().getItem(i)).getName())) return i;
        }
        // -1 when no item has that name.
        return -1;
    }

    /** Taps the named row and opens the details screen it starts; waits for the details. */
    private Activity openDetails(String name) throws InterruptedException {
        ListView list = openList();
        int position = row(list, name);
        // The adapter position also serves as the row id passed to the click.
        list.performItemClick(list.getChildAt(position), position, position);
        // The tap only records the intent, so the test checks its target and builds the details
        // activity itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InvestigationDetailsActivity.class.getName(), started.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(InvestigationDetailsActivity.class, started).setup().get();
        // The details load asynchronously; the name field showing the requested name marks them as
        // loaded.
        waitFor(() -> name.equals(((TextView) details.findViewById(R.id.investigationName)).getText().toString()));
        return details;
    }

    @Test
    public void listShowsTheServersInvestigations() throws Exception {
        ListView list = openList();
        TextView name = list.getChildAt(0).findViewById(R.id.investigationName);
        assertEquals("Loading bay", name.getText().toString()); // newest end time first
        assertEquals(3, list.getAdapter().getCount());
    }

    private static void confirm() {
        // Runs the posted dialog creation, so getLatestDialog returns the confirm dialog rather
        // than an older one.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteRemovesTheInvestigation() throws Exception {
        Activity details = openDetails(BREAK_IN);
        shadowOf(details).clickMenuItem(R.id.item_delete);
        confirm();
        // The details screen finishes only after the delete has completed.
        waitFor(details::isFinishing);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // One fewer than the three the list showed.
        assertEquals(2, app.getExports("00000000-0000-0000-0000-000000000000", false).size());
    }

    @Test
    public void downloadFetchesTheImportedExport() throws Exception {
        Activity details = openDetails("Parking lot, imported");
        int toasts = ShadowToast.shownToastCount(); // the download's own toast, not an earlier one
        details.findViewById(R.id.camerasButton).performClick();
        // The download is expected under the app's downloads folder, named from the export's id
        // followed by "_Export".
        File file = new File(details.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "8807ffd2-0b2d-31bb-bcc5-829afec22cd0_Export");
        // The new toast marks the end of the download.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The toast text is the failure message, so a failed download shows its reason; the file
        // must hold exactly 2048 bytes.
        assertEquals(ShadowToast.getTextOfLatestToast(), 2048, file.length());
    }

    @Test
    public void previewPlaysTheCameraInTheInvestigationWindow() throws Exception {
        Activity details = openDetails(BREAK_IN);
        details.findViewById(R.id.camerasButton).performClick();
        Intent started = shadowOf(details).getNextStartedActivity();
        // The button starts a camera preview for this investigation, built from the recorded
        // intent.
        InvestigationCameraPreviewActivity preview = Robolectric.buildActivity(InvestigationCameraPreviewActivity.class, started).setup().get();
        waitFor(() -> preview.getCurrentTime() > 0);
        long t = preview.getCurrentTime();
        // Playback time must fall inside the investigation's window, taken from the
        // CameraStartTime and CameraEndTime extras.
        assertTrue(t >= started.getLongExtra("CameraStartTime", 0) && t <= started.getLongExtra("CameraEndTime", 0));
    }

    /** Playback of the Entrance camera → its export menu → the create screen, with its first frame. */
    private CreateInvestigationActivity openCreate() throws InterruptedException {
        // A single 640×360 camera at position 0 of a one-camera list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra("CameraName", "Entrance").putExtra("CameraId", "11111111-0000-4000-8000-000000000001")
                .putExtra("CameraWidth", 640).putExtra("CameraHeight", 360).putExtra("CameraCount", 1).putExtra("CameraCurrent", 0);
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // A current time means playback has loaded, which the export action needs.
        waitFor(() -> playback.getCurrentTime() > 0);
        shadowOf(playback).clickMenuItem(R.id.item_export);
        Intent started = shadowOf(playback).getNextStartedActivity();
        CreateInvestigationActivity create = Robolectric.buildActivity(CreateInvestigationActivity.class, started).setup().get();
        // Loading is over once the donut layer is gone and the error text is set; at this point
        // that text is filled.
        waitFor(() -> create.findViewById(R.id.donut_layer).getVisibility() == View.GONE
                && ((TextView) create.findViewById(R.id.investigationError)).getText().length() > 0);
        return create;
    }

    @Test
    public void createFromPlaybackAddsAnInvestigation() throws Exception {
        CreateInvestigationActivity create = openCreate();
        // the start one minute earlier (the From slider's minute "-"): playback stands paused at the end of a recording
        create.findViewById(R.id.layoutFrom).performClick();
        ShadowLooper.idleMainLooper();
        Dialog slider = ShadowDialog.getLatestDialog();
        // The slider dialog's content frame; its first child holds the rows.
        ViewGroup rows = (ViewGroup) slider.findViewById(android.R.id.content);
        rows = (ViewGroup) rows.getChildAt(0);
        ((ViewGroup) rows.getChildAt(2)).getChildAt(0).performClick();
        ((ViewGroup) rows.getChildAt(3)).getChildAt(1).performClick();
        Button investigate = create.findViewById(R.id.investigateButton);
        // The button enables only once the chosen range is long enough.
        waitFor(investigate::isEnabled);
        investigate.performClick();
        // The first click creates the investigation; the button then switches its label to
        // investigation_open.
        waitFor(() -> create.getString(R.string.investigation_open).contentEquals(investigate.getText()));
        investigate.performClick();
        // The second click opens the main screen on the investigations section, spinner id 1.
        assertEquals(1, shadowOf(create).getNextStartedActivity().getIntExtra("StartupSpinnerItemId", 0));
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // One more than the three the list started with.
        assertEquals(4, app.getExports("00000000-0000-0000-0000-000000000000", false).size());
    }

    @Test
    public void createNeedsFourSeconds() throws Exception {
        CreateInvestigationActivity create = openCreate();
        // Right after opening, the range is too short, so the error shows
        // investigation_min_duration.
        assertEquals(create.getString(R.string.investigation_min_duration),
                ((TextView) create.findViewById(R.id.investigationError)).getText().toString());
        // With that error shown the create button stays disabled.
        assertTrue(!create.findViewById(R.id.investigateButton).isEnabled());
    }

    @Test
    public void deletePackageClearsItsSize() throws Exception {
        Activity details = openDetails(BREAK_IN);
        TextView size = details.findViewById(R.id.investigationDbSize);
        // The package size loads asynchronously; its text starts with "1 " once shown.
        waitFor(() -> size.getText().toString().startsWith("1 "));
        details.findViewById(R.id.btnDeleteDb).performClick();
        confirm();
        // After the confirmed delete the size text starts with "0 ".
        waitFor(() -> size.getText().toString().startsWith("0 "));
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The stored playback entry for that id reports size 0 too, so both the screen and the
        // store changed.
        assertEquals(0, app.getPlaybackEntries("12121212-0000-4000-8000-000000000001").get(0).getSize());
    }

    @Test
    public void camerasGridOpensOneCamerasPreview() throws Exception {
        Activity details = openDetails("Loading bay");
        // For this investigation the same button opens a camera grid instead of a single preview.
        details.findViewById(R.id.camerasButton).performClick();
        Intent started = shadowOf(details).getNextStartedActivity();
        MultiCameraActivity grid = Robolectric.buildActivity(MultiCameraActivity.class, started).setup().get();
        // Runs posted work so the grid can fill its cells.
        ShadowLooper.idleMainLooper();
        GridView cells = grid.findViewById(R.id.gridview);
        waitFor(() -> cells.getChildCount() > 1);
        // The second cell, at index 1, is the camera whose id is checked below.
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        Intent preview = shadowOf(grid).getNextStartedActivity();
        assertEquals(InvestigationCameraPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("11111111-0000-4000-8000-000000000002", preview.getStringExtra("CameraId"));
        // Parking records within the investigation's time: the preview shows them as a timeline
        View records = Robolectric.buildActivity(InvestigationCameraPreviewActivity.class, preview).setup().get()
                .findViewById(R.id.playbackRecordsSpread);
        // The records strip becomes visible once the camera's recordings inside the window have
        // loaded.
        waitFor(() -> records.getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailsShowCamerasTimesAndState() throws Exception {
        Activity details = openDetails(BREAK_IN);
        // Created by admin, ten minutes long, completed, and the button reads btn_see_camera.
        assertEquals("admin", ((TextView) details.findViewById(R.id.investigationCreatedBy)).getText().toString());
        assertEquals("00:10:00", ((TextView) details.findViewById(R.id.investigationDurationText)).getText().toString());
        assertEquals("Completed", ((TextView) details.findViewById(R.id.investigationState)).getText().toString());
        assertEquals(details.getString(R.string.btn_see_camera), ((TextView) details.findViewById(R.id.camerasButton)).getText().toString());
    }
}
