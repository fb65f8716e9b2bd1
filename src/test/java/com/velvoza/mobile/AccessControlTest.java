package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;

import com.velvoza.mobile.ux.AccessControlFragment;
import com.velvoza.mobile.ux.DoorDetailsActivity;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.standin.StandInServer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's access control section against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {
    private StandInServer server;
    private MainSpinnerActivity activity;

    @Before
    public void setUp() throws Exception {
        // a Spinner tells its listener of a change only, as on a device (not of every setSelection)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSpinnerActivity.class)
                .putExtra("StartupSpinnerItemId", 4);
        activity = Robolectric.buildActivity(MainSpinnerActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(Duration.ofMillis(50).toMillis(), TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private AccessControlFragment section() {
        return (AccessControlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.section_content);
    }

    @Test
    public void doorsThenEventsAreListed() throws Exception {
        ListView list = section().getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        ((Spinner) section().requireView().findViewById(R.id.events_selector)).setSelection(1);
        waitFor(() -> list.getAdapter().getCount() == 3 && ((EventItem) list.getAdapter().getItem(0)).title != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Access granted", ((EventItem.TimedEventItem) list.getAdapter().getItem(0)).message);
    }

    /** Taps row i of the section's list and returns the screen it starts. */
    private Intent open(int i) throws Exception {
        ListView list = section().getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > i);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void doorCommandChangesTheDoorState() throws Exception {
        Intent intent = open(0);
        assertEquals(DoorDetailsActivity.class.getName(), intent.getComponent().getClassName());
        DoorDetailsActivity door = Robolectric.buildActivity(DoorDetailsActivity.class, intent).setup().get();
        TextView state = door.findViewById(R.id.txtLiveStatus);
        waitFor(() -> state.getText().toString().startsWith("Locked"));
        assertEquals("Front door", door.getSupportActionBar().getTitle());
        LinearLayout buttons = door.findViewById(R.id.layoutButtons);
        Button unlock = (Button) buttons.getChildAt(0);
        assertEquals("Unlock", unlock.getText().toString());
        unlock.performClick();
        waitFor(() -> state.getText().toString().startsWith("Unlocked"));
        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Unlocked"));
    }
}
