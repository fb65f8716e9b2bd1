/*
 * Robolectric tests that drive the app's main screen against a StandInServer started afresh for
 * each test. Setup loads the preferences, passes StandIn.store's result to StandIn.login, then
 * opens MainSpinnerActivity and waits until its list has filled; server, main and list are shared
 * by every test, and openMain replaces main and list whenever it runs. A test reads rows through
 * the list's adapter, clicks one, takes the intent that click queued with Robolectric and builds
 * that activity itself, because nothing launches it. Every wait polls through until, and the
 * connection state reset after each test keeps the static ConnectionManager from carrying a login
 * into the next.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.ux.CanvasSpinnerActivity;
import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.mobile.ux.ViewDataItem;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.standin.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's views: the views list, its search, a view's camera grid. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private StandInServer server;
    private MainSpinnerActivity main;
    private ListView list;

    @Before
    public void openViews() throws Exception {
        server = StandIn.start();
        // as the launcher does on start
        ((MainApplication) RuntimeEnvironment.getApplication()).loadPreferences(RuntimeEnvironment.getApplication()
                .getSharedPreferences("XProtectMobile_Preferences", 0));
        StandIn.login(StandIn.store(server, "admin", "admin"));
        openMain();
    }

    private void openMain() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the findViewById on the
        // next line finds a built list.
        main = Robolectric.buildActivity(MainSpinnerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 0)).setup().get();
        list = main.findViewById(android.R.id.list);
        // The list fills in asynchronously; waiting for Spare means the server's views are in the
        // adapter before any test reads or clicks a row.
        until(() -> rows().contains("Spare"));
    }

    @After
    public void stop() {
        ConnectionManager.setState(ConnectionManager.getCurrentServer().getId(), 0); // static: the next test logs in again
        server.stop();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Every wait in these tests goes through here, so a change to this call alters all of
        // their timeouts and polling at once.
        StandIn.await(15000, 50, done);
    }

    /** The shown rows' texts. */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list rather than an exception, so until can poll rows()
        // before the activity has set its adapter.
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so this reads the
            // adapter's data rather than what is laid out on screen.
            View row = a.getView(i, null, list);
            // Rows without R.id.title are read from R.id.search_result, so the same method serves
            // both the plain views list and the search results that searchFiltersViewsAndCameras
            // checks.
            TextView text = row.findViewById(row.findViewById(R.id.title) != null ? R.id.title : R.id.search_result);
            names.add(text.getText().toString());
        }
        return names;
    }

    private SearchView search(String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(R.id.item_camerasearch);
        // Expanding the item first opens the search field as a tap would; false sets the text
        // without submitting it, and emptyViewShowsItsEmptyState submits on its own with true.
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQuery(query, false);
        return searchView;
    }

    private CanvasSpinnerActivity openedGrid() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each click's intent
        // can be read only once; a second call sees the next intent or none.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CanvasSpinnerActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the start, so the grid is built here from that same intent with
        // all its extras.
        return Robolectric.buildActivity(CanvasSpinnerActivity.class, next).setup().get();
    }

    @Test
    public void viewsListShowsTheServersViews() {
        List<String> rows = rows();
        // containsAll ignores order and extra rows; the row texts become the failure message so a
        // miss shows what was listed.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("All cameras", "Private views", "My cameras",
                "Public views", "Lobby", "Outside", "Spare")));
    }

    @Test
    public void searchFiltersViewsAndCameras() throws Exception {
        SearchView searchView = search("par");
        // the cameras are listed in the background after the views: type again until they are in
        until(() -> {
            // The text goes to pa and back to par each round, so it really changes and the filter
            // runs again over whatever cameras have arrived by then.
            searchView.setQuery("pa", false);
            searchView.setQuery("par", false);
            return rows().contains("Parking");
        });
        // Traced for par: the view Spare and the camera Parking match, each under its own section
        // header, and the whole list must match exactly, order included.
        assertEquals(Arrays.asList("Views (1)", "Spare", "Cameras (1)", "Parking"), rows());
        assertTrue(searchView.isShown()); // the field stays in sight while searching
    }

    private static Bitmap picture(GridView cells) {
        Drawable d = ((VideoImageView) cells.getChildAt(0).findViewById(R.id.grid_item_image)).getDrawable();
        // Anything other than a BitmapDrawable gives null, which the waits read as no picture yet.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static boolean isEntrance(int pixel) {
        // Each channel must lie within 11 of 0x30, 0x60 and 0xA0; for example red 0x3B is 11 away
        // and passes, while 0x3C is 12 away and fails.
        return Math.abs(Color.red(pixel) - 0x30) < 12 && Math.abs(Color.green(pixel) - 0x60) < 12
                && Math.abs(Color.blue(pixel) - 0xA0) < 12;
    }

    @Test
    public void viewGridShowsLivePictures() throws Exception {
        int lobby = rows().indexOf("Lobby");
        // The clicked row comes from a fresh getView, and both the position and the id passed are
        // the row's index.
        list.performItemClick(list.getAdapter().getView(lobby, null, list), lobby, lobby);
        CanvasSpinnerActivity grid = openedGrid();
        GridView cells = grid.findViewById(R.id.gridview);
        until(() -> cells.getChildCount() > 0 && picture(cells) != null);
        Bitmap first = picture(cells);
        // a frame of Entrance: 640x360 in its colour, with a moving bar (which can cover one of two points)
        assertEquals(640, first.getWidth());
        int w = first.getWidth(), h = first.getHeight();
        // At the asserted width of 640 the two points are x 160 and x 480, both at half the
        // height.
        assertTrue(isEntrance(first.getPixel(w / 4, h / 2)) || isEntrance(first.getPixel(3 * w / 4, h / 2)));
        // != compares references, so a new Bitmap object placed in the cell counts as a new frame.
        until(() -> picture(cells) != first);
        assertTrue("the picture is live", picture(cells) != first);
        // a tap on the camera opens it full screen
        cells.performItemClick(cells.getChildAt(0), 0, 0);
        // Read from grid, the activity the tap was made in, after openedGrid already took the
        // grid's own intent.
        Intent full = shadowOf(grid).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("11111111-0000-4000-8000-000000000001", full.getStringExtra("CameraId"));
        assertTrue("the cell's picture shows until the stream starts", ((MainApplication) grid.getApplication()).getSnapshot() != null);
    }

    /** The connection-lost dialog, then the check finds the server gone and reconnecting fails: back to the server list. */
    private void endsInTheServerList() throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() != null);
        // The title check makes sure it is the connection-lost dialog and not any other dialog
        // that happens to be latest.
        assertEquals(main.getString(R.string.dlgConnectionLostTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        until(() -> main.getString(R.string.msg_reconnect_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.msg_reconnect_failed), ShadowToast.getTextOfLatestToast());
        // openedGrid already took the grid's intent, so the next one queued must be the server
        // list's.
        assertEquals(ServerListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void brokenStreamsEndInTheServerList() throws Exception {
        int lobby = rows().indexOf("Lobby");
        list.performItemClick(list.getAdapter().getView(lobby, null, list), lobby, lobby);
        GridView cells = openedGrid().findViewById(R.id.gridview);
        until(() -> cells.getChildCount() > 0 && picture(cells) != null);
        server.stop(); // the streams break; the network stays up
        endsInTheServerList();
    }

    @Test
    public void refusedRequestEndsInTheServerList() throws Exception {
        // Stopped after setup has loaded the list, so the rows are still there to click but the
        // grid's own requests fail.
        server.stop();
        int lobby = rows().indexOf("Lobby");
        list.performItemClick(list.getAdapter().getView(lobby, null, list), lobby, lobby);
        openedGrid(); // its stream requests are refused
        endsInTheServerList();
    }

    @Test
    public void gridTakesMoreCamerasThanTheListCounted() throws Exception {
        // the list counted one camera in Lobby; the server has two by the time the grid opens
        ViewDataItem stale = new ViewDataItem("Lobby", "1 camera", "22222222-0000-4000-8000-000000000001", 1);
        // The grid is built straight from an intent, with no list click: EXTRA_UID carries stale's
        // value and ItemsArray holds a null at index 0 with stale at index 1.
        GridView cells = Robolectric.buildActivity(CanvasSpinnerActivity.class, new Intent().putExtra(Intent.EXTRA_UID,
                stale.getValue()).putExtra("ItemsArray", new ViewDataItem[] {null, stale})).setup().get().findViewById(R.id.gridview);
        // Waiting for a second titled cell proves the grid took more cameras than the one stale
        // counted.
        until(() -> cells.getChildCount() > 1 && cells.getChildAt(1).findViewById(R.id.grid_item_title) != null);
        assertEquals("Warehouse", ((TextView) cells.getChildAt(1).findViewById(R.id.grid_item_title)).getText().toString());
    }

    @Test
    public void emptyViewShowsItsEmptyState() throws Exception {
        // a server without all-views support: the list and the grid ask it for each view's cameras
        server.setFeature("AllViewsAndCamerasEnabled", "No");
        // Logs in again so the changed feature is seen, then openMain replaces main and list with
        // a fresh activity.
        StandIn.login(ConnectionManager.getCurrentServer());
        openMain();
        // Submitting with true is what starts the grid here; openedGrid's class check proves the
        // submit opened a CanvasSpinnerActivity.
        search("spare").setQuery("spare", true);
        CanvasSpinnerActivity grid = openedGrid();
        until(() -> ShadowToast.getLatestToast() != null);
        // The expected toast is the canvas error string formatted with the view's name, Spare.
        assertEquals(grid.getString(R.string.list_error_canvas, "Spare"), ShadowToast.getTextOfLatestToast());
        GridView cells = grid.findViewById(R.id.gridview);
        // The grid still holds eight cells though the view has no cameras, and the first cell has
        // no image view.
        assertEquals(8, cells.getAdapter().getCount());
        assertEquals(null, cells.getChildAt(0).findViewById(R.id.grid_item_image));
    }
}
