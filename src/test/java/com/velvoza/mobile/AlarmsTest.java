package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.velvoza.mobile.ux.AlarmsFragment;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.standin.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The alarms section: list, filter, details, state, assign, acknowledge, cameras. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private StandInServer server;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(Duration.ofMillis(100).toMillis(), TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The launcher's path after login: the main screen opened on section 2, the alarm list loaded. */
    private AlarmsFragment openAlarms() throws InterruptedException {
        Intent intent = new Intent(app, MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 2);
        MainSpinnerActivity activity = Robolectric.buildActivity(MainSpinnerActivity.class, intent).setup().get();
        AlarmsFragment fragment = (AlarmsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.section_content);
        await("alarms listed", () -> fragment.getListView().getAdapter().getCount() > 0);
        return fragment;
    }

    private static List<String> messages(AlarmsFragment fragment) {
        ListView list = fragment.getListView();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            result.add(((AlarmsFragment.AlarmItem) list.getAdapter().getItem(i)).message);
        }
        return result;
    }

    @Test
    public void listsTheServersAlarmsNewestFirst() throws Exception {
        AlarmsFragment fragment = openAlarms();
        assertEquals("[Motion detected, Vehicle in no-parking zone, Door forced open]", messages(fragment).toString());
    }
}
