package com.velvoza.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.standin.StandInServer;
import com.velvoza.xpmobilesdk.communication.Command.ResultItem;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Full-screen live video, opened as a tap on a grid cell opens it. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
    private static final String LOBBY = "22222222-0000-4000-8000-000000000001";
    private StandInServer server;
    private MainApplication app;
    private ActivityController<FullScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** The grid's cameras of a view and a tap on cell position (CanvasFragment2.loadCells/onItemClick). */
    private FullScreenActivity open(String viewId, int position) {
        ResultItem[] cameras = app.getCamerasForView(viewId);
        app.setCameras(cameras);
        Bundle extras = new Bundle();
        extras.putString("CameraName", cameras[position].getName());
        extras.putString("CameraId", cameras[position].getId());
        extras.putInt("CameraWidth", cameras[position].getTotal());
        extras.putInt("CameraHeight", cameras[position].getProgress());
        extras.putInt("CameraCount", cameras.length);
        extras.putInt("CameraCurrent", position);
        controller = Robolectric.buildActivity(FullScreenActivity.class,
                new Intent(app, FullScreenActivity.class).putExtras(extras)).setup();
        return controller.get();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void showsLivePicture() throws Exception {
        FullScreenActivity activity = open(LOBBY, 0);
        CustomImageView video = activity.findViewById(R.id.imageView1);
        assertTrue(await(() -> video.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) video.getDrawable()).getBitmap() != null));
    }
}
