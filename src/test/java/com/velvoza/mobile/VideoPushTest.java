/*
 * Robolectric tests that log in to a StandInServer, open MainSpinnerActivity on section 5 where
 * VideoPushFragment lives, and drive its buttons and menu items, then check what arrived in the
 * server's pushes lists by kind: Video, Audio or Footage. setUp starts the server and logs in
 * before each test, openVideoPush can grant the permissions before opening the section, and
 * startPush adds a click and waits for three video packets. tearDown stops the screen, resets the
 * static connection state and then stops the server, because ConnectionManager outlives the test.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.VideoPushFragment;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.velvoza.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The video push section: start and stop the camera's push, switch camera, microphone, upload, refused permissions. */
@RunWith(RobolectricTestRunner.class)
public class VideoPushTest {
    /**
     * Granting all of these lets the section start without a permission request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};
    private StandInServer server;
    private MainApplication app;
    /**
     * Held so tearDown can stop the screen; it stays null if a test never opened it.
     */
    private ActivityController<MainSpinnerActivity> main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (main != null)
            main.pause().stop();
        // Resets the current server's state to 0 so the next test's login connects again instead
        // of finding a stale connection.
        ConnectionManager.setState(ConnectionManager.getCurrentServer().getId(), 0); // static: the next test logs in again
        server.stop();
    }

    /**
     * Fails with what unless done becomes true within 15 s, pumping the looper 100 ms per step.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        assertTrue(what, StandIn.await(15000, 100, done));
    }

    /** After login: the main screen opened on section 5 (video push). */
    private MainSpinnerActivity openVideoPush(boolean granted) throws InterruptedException {
        // Without the grant the section requests the permissions, and the refused-permission test
        // relies on that request.
        if (granted)
            shadowOf(app).grantPermissions(PERMISSIONS);
        Intent intent = new Intent(app, MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 5);
        main = Robolectric.buildActivity(MainSpinnerActivity.class, intent).setup();
        // Runs posted work so the section fragment is attached before it is looked up.
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.section_content) instanceof VideoPushFragment);
        return main.get();
    }

    /**
     * Sums packets over every video push so far, so a restarted push counts as well.
     */
    private int videoPackets() {
        int n = 0;
        for (StandInServer.Push p : server.pushes("Video"))
            n += p.packets;
        return n;
    }

    /** Starts the push and waits for JPEG frames at the stand-in. */
    private MainSpinnerActivity startPush() throws InterruptedException {
        MainSpinnerActivity activity = openVideoPush(true);
        activity.findViewById(R.id.button_videoPush).performClick();
        // Three packets show that frames keep flowing, not just that a first one arrived.
        await("frames pushed", () -> videoPackets() >= 3);
        return activity;
    }

    @Test
    public void startSendsTheCameraFramesToTheServer() throws Exception {
        MainSpinnerActivity activity = startPush();
        StandInServer.Push push = server.pushes("Video").get(0);
        assertEquals("Phone", push.name);
        assertTrue(push.sequence >= 3); // numbered frames (their JPEG needs native graphics, not had on every machine)
        // While a push is running, the start button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.button_videoPush).getVisibility());
        assertNull(activity.findViewById(R.id.section_content).findViewById(R.id.action_bar)); // the main screen's toolbar serves the section
    }

    @Test
    public void stopEndsThePush() throws Exception {
        MainSpinnerActivity activity = startPush();
        // During a push, the image view acts as the stop control.
        activity.findViewById(R.id.button_videoPushImageView).performClick();
        await("push closed", () -> server.pushes("Video").get(0).closed);
        int sent = videoPackets();
        // Half a second with no new packets shows that capture stopped, not only that the push was
        // closed.
        Thread.sleep(500);
        assertEquals(sent, videoPackets());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_videoPush).getVisibility());
    }

    @Test
    public void pushStartedRightAfterAStopSendsFrames() throws Exception {
        MainSpinnerActivity activity = startPush();
        activity.findViewById(R.id.button_videoPushImageView).performClick();
        // An immediate restart must open a second push that gets three packets of its own.
        activity.findViewById(R.id.button_videoPush).performClick();
        await("frames of the second push", () -> server.pushes("Video").size() >= 2 && server.pushes("Video").get(1).packets >= 3);
    }

    @Test
    public void locationGoesWithTheFrames() throws Exception {
        // Turns location on in the push preferences before the section reads them.
        app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE).edit().putBoolean("VideoPushLocation", true).commit();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        MainSpinnerActivity activity = openVideoPush(true);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled on the activity's own manager, the one the push listens to.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.button_videoPush).performClick();
        await("frames pushed", () -> videoPackets() >= 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(12.5);
        here.setLatitude(55.75);
        here.setTime(System.currentTimeMillis());
        // Delivers one fix; the following frames must carry longitude then latitude exactly as
        // given.
        shadowOf(manager).simulateLocation(here);
        await("location with the frames", () -> {
            double[] at = server.pushes("Video").get(0).location;
            return at != null && at[0] == 12.5 && at[1] == 55.75;
        });
    }

    @Test
    public void settingsOpenOnTheVideoPushPage() throws Exception {
        MainSpinnerActivity activity = openVideoPush(true);
        // Opening settings from this section must pass "VideoPush" as the page.
        shadowOf(activity).clickMenuItem(R.id.item_settings_page);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("VideoPush", started.getStringExtra("Preference"));
    }

    @Test
    public void microphonePushesAudioDuringThePush() throws Exception {
        MainSpinnerActivity activity = startPush();
        // The audio button is used during a push, and any audio packet counts as success.
        activity.findViewById(R.id.btnAudioPush).performClick();
        await("audio pushed", () -> !server.pushes("Audio").isEmpty() && server.pushes("Audio").get(0).packets > 0);
    }

    @Test
    public void uploadSendsTheChosenFile() throws Exception {
        MainSpinnerActivity activity = openVideoPush(true);
        File file = File.createTempFile("footage", ".bin");
        // 100000 bytes of a repeating 0 to 255 pattern, so a dropped or reordered chunk changes
        // the bytes compared.
        byte[] content = new byte[100000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        Files.write(file.toPath(), content);
        shadowOf(activity).clickMenuItem(R.id.item_upload_footage);
        // The menu item starts a GET_CONTENT chooser for a result, and answering it with the
        // file's Uri starts the upload.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        await("file uploaded", () -> !server.pushes("Footage").isEmpty() && server.pushes("Footage").get(0).closed);
        // Compares every received byte with what was written to the file.
        assertTrue(java.util.Arrays.equals(content, server.pushes("Footage").get(0).data));
    }

    @Test
    public void refusedCameraPermissionEndsTheScreen() throws Exception {
        // The permissions are not granted, so the section must request them.
        MainSpinnerActivity activity = openVideoPush(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Denies every requested permission, not just the camera, so the refusal is complete.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertTrue(activity.isFinishing());
        // The screen must finish with result code 100.
        assertEquals(100, shadowOf(activity).getResultCode());
    }
}
