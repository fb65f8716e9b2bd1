/*
 * Exercises the launcher's server list through real chains of activities under Robolectric. Each
 * screen is built from the intent its parent started, results are handed back by hand, and the
 * ServerStore database is then read to confirm what was saved. Tests that need a network peer
 * start a StandInServer and point the discovery port or push gateway URL preference at it; the
 * others insert plain entries directly. next() records each child's starting intent in startedWith
 * so that back() can deliver the result against the right request.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvoza.mobile.ux.ConnectionsDetailsActivity;
import com.velvoza.mobile.ux.ServerAddByIDActivity;
import com.velvoza.mobile.ux.ServerConnectionsActivity;
import com.velvoza.mobile.ux.ServerDetailsForm;
import com.velvoza.mobile.ux.ServerDiscoveryActivity;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.standin.StandInServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Server list management from the launcher: add, edit, delete, default, addresses, discovery, add by id, link. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * This id is typed into add-by-id, placed in the link URI and looked up after discovery.
     */
    private static final String STAND_IN_ID = "a1b2c3d4-0000-4000-8000-000000000001";
    private StandInServer server;
    /**
     * Keyed by the activity instance, and filled by next() for later use by back().
     */
    private final Map<Activity, Intent> startedWith = new HashMap<Activity, Intent>();

    @After
    public void stop() {
        // Only the tests that started a server have one to stop.
        if (server != null) server.stop();
    }

    private static void idle() {
        // Runs the main looper tasks due within the next 100 ms of looper time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // StandIn.await is given a 15000 ms limit.
        assertTrue(StandIn.await(15000, 100, condition)); // a step as idle() takes
    }

    private ServerListActivity list(Intent intent) {
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class, intent).setup().get();
        // Advances 3 s of looper time, so the tasks the list posts at startup run before the test
        // reads its rows.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Starts the activity that {@code from} started last, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the most recent started intent. The assertion fails if the parent started a
        // different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        startedWith.put(activity, intent);
        return activity;
    }

    /** Hands {@code child}'s result back to {@code parent}. */
    private void back(Activity parent, Activity child) {
        // The child must already have finished, for example after a save. Otherwise it has no
        // final result to hand back.
        assertTrue(child.isFinishing());
        // Passes the intent that started the child, so Robolectric matches the result to the
        // request code that the parent used.
        shadowOf(parent).receiveResult(startedWith.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static View row(ServerListActivity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        // A ListView creates child views only during layout, so it is measured and laid out at
        // 1000x4000, tall enough for every row these tests add.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Matches on the exact title text. The null returned when nothing matches lets tests
            // assert that a row is gone.
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Picks entry {@code index} of the row's popup menu. */
    private static void rowMenu(ServerListActivity activity, String name, int index) {
        // The row's menu button opens a popup. Index 0 connects or disconnects, 1 edits and 2
        // deletes in these tests.
        row(activity, name).findViewById(R.id.menu_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, index, 0);
        // Lets the chosen action run before the caller checks its effect.
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static ServerInfo stored(long id) {
        // A fresh store for each lookup. It returns null once the entry has been deleted.
        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        ServerInfo info = store.findServer(id);
        store.close();
        return info;
    }

    private static ServerInfo storedByUuid(String uuid) {
        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        android.database.Cursor c = store.findServersByUuid(uuid);
        // Reads the first matching row if there is one; otherwise it returns null.
        ServerInfo info = c.getCount() > 0 ? store.readServer(c) : null;
        c.close();
        store.close();
        return info;
    }

    private static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("XProtectMobile_Preferences", 0).edit();
        // Integers are written with putInt and everything else is cast to String, so any other
        // type would throw ClassCastException.
        if (value instanceof Integer) e.putInt(key, (Integer) value); else e.putString(key, (String) value);
        // commit writes synchronously, so activities built right after see the value.
        e.commit();
    }

    private static ServerInfo plainServer(String name) {
        // The later lookups by info.getId() rely on addServer giving this object its stored id.
        ServerInfo info = new ServerInfo(-1, name, "", "", "", 4, "", "", null, "", "", 0, "");
        info.setServerAddress(new ServerAddress("127.0.0.1", 8081, -1));
        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        store.addServer(info);
        store.close();
        return info;
    }

    @Test
    public void addServerByHand() {
        ServerListActivity list = list(null);
        list.findViewById(R.id.add_server_button).performClick();
        ServerDiscoveryActivity discovery = next(list, ServerDiscoveryActivity.class);
        discovery.findViewById(R.id.btn_add_server_manually).performClick();
        ServerDetailsForm form = next(discovery, ServerDetailsForm.class);
        type(form, R.id.editServerName, "Harbour gate");
        type(form, R.id.editServerAddress, "127.0.0.1");
        type(form, R.id.editUserName, "admin");
        type(form, R.id.editPassword, "admin");
        // A complete form saves and finishes. Its result goes to discovery first, then discovery's
        // result goes to the list.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_server_edit));
        back(discovery, form);
        back(list, discovery);
        assertNotNull(row(list, "Harbour gate"));
    }

    @Test
    public void emptyNameShowsFieldError() {
        ServerDetailsForm form = Robolectric.buildActivity(ServerDetailsForm.class).setup().get();
        type(form, R.id.editServerAddress, "127.0.0.1");
        type(form, R.id.editUserName, "admin");
        type(form, R.id.editPassword, "admin");
        // Address, user and password are set but the name is left empty. The save must show the
        // name error and keep the form open.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_server_edit));
        assertEquals(View.VISIBLE, form.findViewById(R.id.ServerNameErrorMsg).getVisibility());
        assertFalse(form.isFinishing());
    }

    @Test
    public void editStarAndDeleteFromTheRow() {
        ServerInfo info = plainServer("Harbour gate");
        ServerInfo other = plainServer("Quay");
        ServerListActivity list = list(null);

        // Menu index 1 opens the edit form for this row.
        rowMenu(list, "Harbour gate", 1);
        ServerDetailsForm form = next(list, ServerDetailsForm.class);
        type(form, R.id.editServerName, "Dock 4");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_server_edit));
        back(list, form);
        assertEquals("Dock 4", stored(info.getId()).getName());

        // The star toggles the default flag, which is checked straight in the store.
        row(list, "Dock 4").findViewById(R.id.imageDefaultServer).performClick();
        assertTrue(stored(info.getId()).isDefault());
        // one default server: starring another takes the star from the first
        row(list, "Quay").findViewById(R.id.imageDefaultServer).performClick();
        assertTrue(stored(other.getId()).isDefault());
        assertFalse(stored(info.getId()).isDefault());

        // Menu index 2 asks for confirmation, and the positive button deletes both the store entry
        // and the list row.
        rowMenu(list, "Dock 4", 2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(stored(info.getId()));
        assertNull(row(list, "Dock 4"));
    }

    @Test
    public void connectAndDisconnectFromTheRow() throws Exception {
        server = StandIn.start();
        final ServerInfo info = StandIn.store(server, "admin", "admin");
        ServerListActivity list = list(null);
        // Index 0 connects this entry; the same index on a connected row disconnects it.
        rowMenu(list, "Stand-in", 0);
        waitFor(() -> ConnectionManager.isConnected(info.getId()));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the connection banner's refresh runs while connected
        rowMenu(list, "Stand-in", 0);
        waitFor(() -> !ConnectionManager.isConnected(info.getId()));
    }

    @Test
    public void addAnAddressToAServer() {
        ServerInfo info = plainServer("Harbour gate");
        ServerInfo other = plainServer("Quay");
        ServerListActivity list = list(null);
        rowMenu(list, "Harbour gate", 1);
        ServerDetailsForm form = next(list, ServerDetailsForm.class);
        form.findViewById(R.id.btn_server_connections).performClick();
        ServerConnectionsActivity connections = next(form, ServerConnectionsActivity.class);
        connections.findViewById(R.id.btn_add_address).performClick();
        ConnectionsDetailsActivity details = next(connections, ConnectionsDetailsActivity.class);
        type(details, R.id.server_address, "10.0.0.7");
        type(details, R.id.server_port, "8081");
        details.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_server_edit));
        back(connections, details);
        assertEquals(2, stored(info.getId()).getConnectionMethods().size());
        assertEquals(2, ((ListView) connections.findViewById(R.id.connections_list)).getAdapter().getCount());
    }

    @Test
    public void discoveredServerIsSaved() throws Exception {
        server = StandIn.start();
        // Discovery is pointed at the server's discovery port through the preference.
        setting("DiscoveryPort", server.getDiscoveryPort());
        ServerListActivity list = list(null);
        list.findViewById(R.id.add_server_button).performClick();
        ServerDiscoveryActivity discovery = next(list, ServerDiscoveryActivity.class);
        final ListView found = discovery.findViewById(android.R.id.list);
        // Waits until the list has more than two rows.
        waitFor(() -> found.getAdapter().getCount() > 2);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, discovery.findViewById(R.id.scan_progress_bar).getVisibility()); // still scanning
        final ServerDiscoveryActivity screen = discovery;
        waitFor(() -> screen.findViewById(R.id.imageCheck).getVisibility() == View.VISIBLE); // scan completed
        assertEquals(View.GONE, discovery.findViewById(R.id.scan_progress_bar).getVisibility());
        // Checks row 1 so that the save keeps that server.
        found.setItemChecked(1, true); // the first row under the "found" header
        discovery.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_changes));
        back(list, discovery);
        assertNotNull(row(list, "Stand-in server"));
        ServerInfo saved = storedByUuid(STAND_IN_ID);
        // The saved entry's first connection method must use the port that the server is actually
        // listening on.
        assertEquals(server.getPort(), saved.getConnectionMethods().get(0).getHttpPort());
    }

    @Test
    public void addServerById() throws Exception {
        server = StandIn.start();
        // Add-by-id resolves the id through the push gateway URL, which is set to this server.
        setting("PushGatewayUrl", "http://127.0.0.1:" + server.getPort());
        ServerListActivity list = list(null);
        list.findViewById(R.id.add_server_button).performClick();
        ServerDiscoveryActivity discovery = next(list, ServerDiscoveryActivity.class);
        discovery.findViewById(R.id.btn_add_server_id).performClick();
        final ServerAddByIDActivity add = next(discovery, ServerAddByIDActivity.class);
        type(add, R.id.id_editServerID, STAND_IN_ID);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_id));
        // The id lookup is asynchronous, so the test waits for the activity to finish before
        // handing back results.
        waitFor(add::isFinishing);
        back(discovery, add);
        back(list, discovery);
        assertNotNull(row(list, "Stand-in server"));
    }

    @Test
    public void malformedAndUnknownIdsShowTheirMessages() throws Exception {
        server = StandIn.start();
        setting("PushGatewayUrl", "http://127.0.0.1:" + server.getPort());
        final ServerAddByIDActivity add = Robolectric.buildActivity(ServerAddByIDActivity.class).setup().get();
        // An id of "1234" is rejected without a lookup: the error text is visible right after the
        // save, with no wait.
        type(add, R.id.id_editServerID, "1234");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_id));
        final TextView idError = add.findViewById(R.id.IDErrorText);
        assertEquals(View.VISIBLE, idError.getVisibility());
        assertEquals(add.getString(R.string.add_server_with_id_invalid_id), idError.getText().toString());

        // A well-formed id that the server does not know. The status label fills in after the
        // reply, and the screen stays open.
        type(add, R.id.id_editServerID, "00000000-0000-4000-8000-000000000099");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_id));
        final TextView status = add.findViewById(R.id.id_lblABSStatus);
        waitFor(() -> status.getText().length() > 0);
        assertEquals(add.getString(R.string.add_server_with_id_unknown_id), status.getText().toString());
        assertFalse(add.isFinishing());
    }

    @Test
    public void linkAddsTheServer() throws Exception {
        server = StandIn.start();
        setting("PushGatewayUrl", "http://127.0.0.1:" + server.getPort());
        // The list starts from a link whose serverid parameter names the server. The row appears
        // once the id has been resolved and saved.
        final ServerListActivity list = list(new Intent(Intent.ACTION_VIEW, Uri.parse("velvoza://addserver?serverid=" + STAND_IN_ID)));
        waitFor(() -> row(list, "Stand-in server") != null);
    }
}
