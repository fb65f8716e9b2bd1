package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.OutputEventRow;
import com.velvoza.mobile.ux.OutputsActivity;
import com.velvoza.standin.StandInServer;
import com.velvoza.xpmobilesdk.communication.Command;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen's outputs & events section (id 3), after a login to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
    private static final String GATE_RELAY = "88888888-0000-4000-8000-000000000001";
    private static final String START_RECORDING = "88888888-0000-4000-8000-000000000011";
    private static final String LIGHTS_ON = "88888888-0000-4000-8000-000000000012";
    private StandInServer server;
    /**
     * Set by openSection or by the camera test before tap reads it.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
    }

    /** The main screen opened on section 3, its list loaded. */
    private void openSection() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSpinnerActivity.class)
                .putExtra("StartupSpinnerItemId", 3);
        // In this section the rows live in the standard android.R.id.list view.
        list = Robolectric.buildActivity(MainSpinnerActivity.class, intent).setup().get().findViewById(android.R.id.list);
        // the section may load twice (spinner selection and the posted visibility hint): wait for the whole list
        assertTrue(await(() -> list.getCount() > 0 && list.getChildCount() == list.getCount()
                && "Lights on".equals(((OutputEventRow) list.getItemAtPosition(list.getCount() - 1)).getName())));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.await(15000, 50, condition);
    }

    /** Taps the row with this title and returns the dialog it opens. */
    private AlertDialog tap(String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((OutputEventRow) list.getItemAtPosition(i)).getName())) {
                shadowOf(list).performItemClick(i);
                // Runs the posted dialog creation so getLatestDialog returns this row's dialog.
                ShadowLooper.idleMainLooper();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        fail("no row " + title);
        // Never reached, since fail throws; it is there only so the method compiles.
        return null;
    }

    @Test
    public void listsTheServersOutputsAndEvents() throws Exception {
        openSection();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((OutputEventRow) list.getItemAtPosition(i)).getName());
        }
        // Section headers "Outputs", "Other outputs" and "Events" come in the list as rows of
        // their own, between the items.
        assertEquals(Arrays.asList("Outputs", "Other outputs", "Gate relay", "Siren", "Events", "Start recording", "Lights on"), titles);
    }

    @Test
    public void switchesAnOutput() throws Exception {
        openSection();
        // Read before the switch, so the check works whichever state the relay starts in.
        String before = server.outputOrEvent(GATE_RELAY, "Active");
        tap("Gate relay").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast comes only once the command has gone through, so the state is read afterwards.
        assertTrue(await(() -> "Gate relay activated".equals(ShadowToast.getTextOfLatestToast())));
        assertNotEquals(before, server.outputOrEvent(GATE_RELAY, "Active"));
    }

    @Test
    public void firesAnEvent() throws Exception {
        openSection();
        tap("Start recording").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "Start recording activated".equals(ShadowToast.getTextOfLatestToast())));
        // A fired event reports "1".
        assertEquals("1", server.outputOrEvent(START_RECORDING, "Fired"));
    }

    @Test
    public void saysSoWithoutRights() throws Exception {
        openSection();
        AlertDialog dialog = tap("Lights on");
        // Without rights the dialog explains instead of offering the action.
        assertEquals("This event is not available", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is hidden, so the event cannot be fired from this dialog.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves the event unfired, with an empty Fired value.
        assertEquals("", server.outputOrEvent(LIGHTS_ON, "Fired"));
    }

    /** A camera without outputs (as full screen opens it) offers all of the server's; an event fires from there. */
    @Test
    public void cameraWithoutOutputsOffersAll() throws Exception {
        ArrayList<Command.ResultItem> cameras = new ArrayList<>();
        // One camera with an id and a name, its remaining fields null.
        cameras.add(new Command.ResultItem("11111111-0000-4000-8000-000000000003", "Warehouse", null, null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutputsActivity.class)
                .putExtra("cameras_list", cameras).putExtra("from_single_camera", "true");
        OutputsActivity outputs = Robolectric.buildActivity(OutputsActivity.class, intent).setup().get();
        // The offer dialog opens once the activity finds the camera has no outputs.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This camera has no outputs", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer loads all of the server's outputs and events.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This activity's list is outpust_list_view, not the section's android.R.id.list.
        list = outputs.findViewById(R.id.outpust_list_view);
        assertTrue(await(() -> list.getCount() > 0 && list.getChildCount() == list.getCount()));
        tap("Start recording").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "1".equals(server.outputOrEvent(START_RECORDING, "Fired"))));
    }
}
