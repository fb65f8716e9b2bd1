package com.velvoza.xpmobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velvoza.standin.StandInServer;
import com.velvoza.xpmobilesdk.callbacks.MessageCallback;
import com.velvoza.xpmobilesdk.communication.CameraVideoStream;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommunicationChannelTest {

    private StandInServer server;
    private CommunicationChannel channel;
    private final Command[] ok = new Command[1];
    private final Command[] failed = new Command[1];

    @Before
    public void connect() throws Exception {
        server = new StandInServer(0, new File("stubs/server/data.xml"));
        channel = new CommunicationChannel("127.0.0.1", server.getPort(), "Mobile", false, null);
        assertNull(channel.processLoginResponse(channel.connect()));
    }

    @After
    public void stop() {
        channel.close();
        server.stop();
    }

    private void login(String user, String password) {
        channel.login(user, password, c -> ok[0] = c, c -> failed[0] = c);
    }

    @Test
    public void logsInOverTheSecureChannelAndFetchesViewsAndCameras() {
        login("admin", "admin");
        assertNull(failed[0]);
        assertEquals("Yes", ok[0].getOutputParams().get("SupportsAlarms"));

        channel.requestViews(c -> ok[0] = c, null);
        List<ConfigItem> groups = ok[0].getCommandItems().get(0).getChildren();
        ConfigItem lobby = groups.get(0).getChildren().get(0).getChildren().get(0);
        assertEquals("View", lobby.getName());
        assertEquals("Lobby", lobby.getType());

        channel.requestCameras(lobby.getUuid().toString(), c -> ok[0] = c, null);
        assertEquals(2, ok[0].getSubItems().size());
        assertEquals("Entrance", ok[0].getSubItems().get(0).getItemName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        login("admin", "wrong");
        assertNull(ok[0]);
        assertEquals(15, failed[0].getErrorCode());
        assertEquals("Incorrect username/password", failed[0].getErrorString());
    }

    @Test
    public void liveStreamDeliversJpegFrames() throws Exception {
        login("admin", "admin");
        HashMap<String, String> crop = new HashMap<String, String>();
        crop.put("DestWidth", "320");
        channel.requestVideoStream("11111111-0000-4000-8000-000000000001", "8.0", "73", crop, "Live", "Push",
                "Transcoded", c -> ok[0] = c, c -> failed[0] = c);
        String videoId = ok[0].getOutputParams().get("VideoId");

        final BlockingQueue<FrameMessage2> frames = new ArrayBlockingQueue<FrameMessage2>(10);
        CameraVideoStream stream = new CameraVideoStream(videoId, "127.0.0.1", server.getPort(), "Mobile", "http",
                false, "Transcoded", 8f, false, channel.getTrustManager(), null);
        stream.setMessageCallback(new MessageCallback() {
            @Override
            public void onMessage(FrameMessage2 frame) {
                frames.offer(frame);
            }
        });
        stream.start();
        FrameMessage2 frame = frames.poll(10, TimeUnit.SECONDS);
        stream.stopStream();

        assertNotNull(frame);
        assertEquals(640, frame.header.getSourceWidth());
        assertEquals("11111111-0000-4000-8000-000000000001", frame.cameraId);
        assertTrue(frame.getDataLength() > 0);
        assertEquals((byte) 0xFF, frame.getData()[0]);
        assertEquals((byte) 0xD8, frame.getData()[1]);
    }
}
