package com.velvoza.mobile;

import static org.junit.Assert.assertTrue;

import com.velvoza.standin.StandInServer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test support: the stand-in video server on a free port of 127.0.0.1, and the app's way to reach it. */
public final class StandIn {
    private StandIn() {
    }

    /** On the port -Dstandin.port names (the demo server's is 8081), else on a free one. */
    public static StandInServer start() throws Exception {
        // JVM statics outlive an earlier test's application: its screens' handlers and banner manager go
        clear(ConnectionManager.class, "listeners");
        clear(com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver.class, "listeners");
        for (String name : new String[] {"instance", "progressDialog"}) {
            java.lang.reflect.Field banner = com.velvoza.mobile.ux.ConnectionBannerManager.class.getDeclaredField(name);
            banner.setAccessible(true);
            banner.set(null, null);
        }
        // an earlier test's stopped server broke its streams: that connection is gone
        com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver.setConnected();
        ConnectionManager.init((MainApplication) RuntimeEnvironment.getApplication());
        return new StandInServer(Integer.getInteger("standin.port", 0), new File("stubs/server/data.xml"));
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof java.util.Map) ((java.util.Map<?, ?>) value).clear(); else ((java.util.Collection<?>) value).clear();
    }

    /** Stores a server entry for the stand-in, as a user adds one (the form always sets flag 4), with these credentials (none: null). */
    public static ServerInfo store(StandInServer server, String user, String password) {
        ServerInfo info = new ServerInfo(-1, "Stand-in", "", user, password, (user != null ? 1 : 0) | 4, "", "", null, "", "", 0, "");
        info.setServerAddress(new ServerAddress("127.0.0.1", server.getPort(), -1));
        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        store.addServer(info);
        store.close();
        return info;
    }

    /** Connects through ConnectionManager, as a tap on the server list does, and waits for the login. */
    public static void login(ServerInfo info) throws InterruptedException {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ConnectionManager.init(app);
        ConnectionManager.setState(info.getId(), 0); // statics outlive an earlier test's application
        ConnectionManager.connect(app, info);
        assertTrue("logged in to the stand-in", await(20000, 50, () -> ConnectionManager.isConnected(info.getId())));
    }

    /**
     * Runs the main looper, step ms of its clock at a time, until done or timeout ms of real time have
     * passed (threads answer in real time); returns done's last answer.
     */
    public static boolean await(long timeout, long step, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        boolean ok;
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return ok || done.getAsBoolean();
    }
}
