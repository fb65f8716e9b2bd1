/*
 * Wraps each server operation as a named Command with string parameters, turns it into an XML
 * envelope, posts it with HttpURLConnection and parses the XML reply back into a Command for the
 * caller's ok or fail callback. connect() must come first: it stores the ConnectionId that toXml
 * adds to every later envelope, and it gives secureChannel the shared key that the encrypted
 * commands need. send() registers each live connection by sequence number in running, so
 * cancelRequest, abortAll and the idle listeners can see and stop it. execute() adds the
 * callbacks, one reconnect-and-retry on ERROR_INVALID_CONNECTION and the idle notification.
 */
package com.velvoza.xpmobilesdk;

import android.os.Handler;
import android.os.Looper;

import com.velvoza.xpmobilesdk.callbacks.CommandCallback;
import com.velvoza.xpmobilesdk.callbacks.ResponseCallback;
import com.velvoza.xpmobilesdk.callbacks.SimpleCallback;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.crypto.SecureChannel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The client side of the server's command protocol: XML commands posted over HTTP(S) to
 * /{alias}/Communication/ (the same envelope ServerConnection uses), a Diffie-Hellman key exchange
 * in Connect, and the commands sent encrypted with the agreed AES key (LogIn, the second step).
 *
 * Every request runs on the caller's thread: it sends its command, waits for the answer and calls
 * ok (Result OK) or fail (anything else, or a failure to reach the server, as Command(code)) before
 * it returns. Either callback may be null.
 */
public class CommunicationChannel {

    private static final String TAG = "CommunicationChannel";

    /** Transport error codes (as in network/HttpConnection): connect timeout, no answer, TLS. */
    public static final int ERROR_TIMEOUT = 1000;
    public static final int ERROR_SSL = 1010;
    public static final int ERROR_NETWORK = 9997;
    /** The server's error code for an unknown or expired ConnectionId. */
    public static final int ERROR_INVALID_CONNECTION = 12;

    /**
     * Host, port and alias are fixed per instance; getUrl combines them with secure into the
     * command URL each time send runs.
     */
    private final String host;
    private final int port;
    private final String alias;
    private final boolean secure;
    /**
     * Holds this side's key pair and, after a successful Connect, the shared key that toXml uses
     * to encrypt and parse uses to decrypt.
     */
    private final SecureChannel secureChannel;
    /**
     * Resolved once in the constructor and installed in a fresh TLS context for every HTTPS
     * request; it is null when no default X509TrustManager could be found.
     */
    private final X509TrustManager trustManager;
    /**
     * Insertion order is kept, so headers are set on each request in the order they were added;
     * adding a name again replaces its value in place.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    /**
     * Set by connect() and cleared by connect() and close(); volatile because toXml reads it on
     * whatever thread is sending.
     */
    private volatile String connectionId;
    private volatile boolean reconnectEnabled = true;
    /**
     * Kept from the last login() call so reconnect() can log in again; username stays null until
     * login() runs, and execute() skips the retry while it is null.
     */
    private String username;
    private String password;
    /**
     * Incremented under synchronized(this) in send(), so every request, including a retry, gets a
     * fresh number starting at 1.
     */
    private int sequence = 0;
    /**
     * Connect and read timeouts in milliseconds, applied to every request in send().
     */
    private int connectTimeout = 10000;
    private int readTimeout = 12000;

    /**
     * Maps a sequence number to the connection in flight; an entry lives only between send()'s put
     * and its finally block.
     */
    private final Map<Integer, HttpURLConnection> running = new ConcurrentHashMap<Integer, HttpURLConnection>();
    /**
     * Sequence numbers aborted by cancelRequest or abortAll; send() returns early when it sees
     * one, and execute() removes it to suppress the callbacks.
     */
    private final Map<Integer, Boolean> cancelled = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * One-shot listeners waiting for running to become empty; copy-on-write because notifyIfIdle
     * copies and removes while other threads may register.
     */
    private final List<SimpleCallback> idleListeners = new CopyOnWriteArrayList<SimpleCallback>();

    public CommunicationChannel(String host, int port, String alias, boolean secure, SecureChannel secureChannel) {
        this.host = host;
        this.port = port;
        this.alias = alias;
        this.secure = secure;
        // A null SecureChannel is replaced by a new one, so secureChannel is never null
        // afterwards.
        this.secureChannel = secureChannel != null ? secureChannel : new SecureChannel();
        this.trustManager = defaultTrustManager();
    }

    /** The path the commands are posted to; ServerConnection posts its commands there too. */
    public static String getCommandPath(String alias) {
        // For alias "abc" this yields "/abc/Communication/"; the alias is inserted as is, without
        // escaping.
        return "/" + alias + "/Communication/";
    }

    public String getCommandPath() {
        return getCommandPath(alias);
    }

    public URL getUrl() throws IOException {
        return new URL(secure ? "https" : "http", host, port, getCommandPath());
    }

    public String getConnectionId() {
        return connectionId;
    }

    /** An HTTP header sent with every command (e.g. the client version). */
    public void addHeader(String name, String value) {
        // Headers apply to requests started after this call, because send() copies them onto each
        // new connection.
        headers.put(name, value);
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    /** When on, a command refused for an expired connection connects and logs in again once. */
    public void setReconnectEnabled(boolean enabled) {
        reconnectEnabled = enabled;
    }

    // ---------------------------------------------------------------- connection and login

    /**
     * Sends Connect with this side's public key. On OK it keeps the ConnectionId and computes the
     * shared key from the server's PublicKey. Returns the answer (Command(code) if the server was
     * not reached).
     */
    public Command connect() {
        // Clearing the id first keeps the Connect envelope free of a ConnectionId, since toXml
        // writes one only when it is non-null; the id also stays null if Connect fails.
        connectionId = null;
        // Connect is sent in plain XML because no shared key exists yet; the public key is trimmed
        // before it becomes the PublicKey parameter.
        Command response = send(request("Connect", "PublicKey", secureChannel.getPublicKey().trim()), false);
        if (isOk(response)) {
            // Only an OK answer sets the id, taken from the ConnectionId output parameter; if that
            // parameter is missing, the id stays null.
            connectionId = response.getOutputParams().get("ConnectionId");
            String key = response.getOutputParams().get("PublicKey");
            if (key != null) {
                // Derives the shared key from the server's public key; if the answer has no
                // PublicKey, setSharedKey is not called.
                secureChannel.setSharedKey(key);
            }
        }
        // The raw answer is returned whether or not it was OK; a transport failure comes back as
        // the Command built by transportError.
        return response;
    }

    /**
     * Reads the answer to Connect: null when connected, otherwise the error.
     */
    public ErrorInfo processLoginResponse(Command response) {
        // A null answer maps to error code 2.
        if (response == null) {
            return new ErrorInfo(2, "No answer from the server");
        }
        // Success needs all three: an OK result, a stored ConnectionId and a secureChannel that is
        // not empty. An OK answer without a ConnectionId therefore still counts as an error.
        if (isOk(response) && connectionId != null && !secureChannel.isEmpty()) {
            return null;
        }
        // An error code of 0, as in an OK answer missing its ConnectionId, becomes 1, so the
        // returned error always has a non-zero code.
        ErrorInfo error = new ErrorInfo(response.getErrorCode() != 0 ? response.getErrorCode() : 1, response.getErrorString());
        HashMap<String, String> details = new HashMap<String, String>();
        // The details keep the server's code as sent, so in that case they show "0" while the
        // error itself carries 1.
        details.put("ErrorCode", Integer.toString(response.getErrorCode()));
        error.setDetails(details);
        return error;
    }

    public void login(String user, String pwd, ResponseCallback ok, CommandCallback fail) {
        // The credentials are stored before sending so reconnect() can repeat the LogIn after an
        // expired connection.
        username = user;
        password = pwd;
        // LogIn goes through the encrypted path, so connect() must have set the shared key first.
        execute(request("LogIn", "Username", user, "Password", pwd), true, ok, fail);
    }

    public void requestSecondStepPin(ResponseCallback ok, CommandCallback fail) {
        // Sent encrypted, like LogIn.
        execute(request("RequestSecondStepPin"), true, ok, fail);
    }

    public void verifySecondStepPin(String pin, ResponseCallback ok, CommandCallback fail) {
        // The PIN is sent encrypted as the Pin parameter.
        execute(request("VerifySecondStepPin", "Pin", pin), true, ok, fail);
    }

    /** Ends the session on the server and aborts running requests. */
    public void close() {
        // Aborting first marks every running request as cancelled, so their callbacks are skipped
        // before the Disconnect goes out.
        abortAll();
        if (connectionId != null) {
            // Disconnect goes through send() directly, not through execute(), so it has no
            // callbacks and no reconnect retry, and its answer is ignored.
            send(request("Disconnect"), false);
            // The id is cleared only after sending, because toXml needs it to name the session
            // being ended.
            connectionId = null;
        }
    }

    public void ping(ResponseCallback ok, CommandCallback fail) {
        // LiveMessage, like the other plain commands, uses the unencrypted envelope carrying only
        // the ConnectionId.
        execute(request("LiveMessage"), false, ok, fail);
    }

    public void requestServerInfo(ResponseCallback ok, CommandCallback fail) {
        execute(request("GetServerInfo"), false, ok, fail);
    }

    public void requestServerConfiguration(String serverId, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetServerConfiguration", "ServerId", serverId), false, ok, fail);
    }

    // ---------------------------------------------------------------- waiting and cancelling

    /** Calls back once (on the main thread) when no request is running. */
    public void registerCallback(SimpleCallback callback) {
        // Null listeners are ignored rather than stored.
        if (callback == null) {
            return;
        }
        idleListeners.add(callback);
        // The check runs at once, so a listener registered while nothing runs is posted straight
        // away.
        notifyIfIdle();
    }

    /**
     * Same as registerCallback.
     */
    public void register(SimpleCallback callback) {
        registerCallback(callback);
    }

    /** Aborts the running requests (their callbacks are not called) and forgets the listener. */
    public void cancelRequests(SimpleCallback callback) {
        // The listener is removed before aborting, so the idle check that the aborted requests
        // trigger in execute() does not notify it.
        idleListeners.remove(callback);
        abortAll();
    }

    /** Aborts the request with this sequence number (Command.getSeq()). */
    public void cancelRequest(long requestId) {
        // The long id is narrowed to int to match the keys used by send(); an id with no running
        // request does nothing.
        HttpURLConnection c = running.get((int) requestId);
        if (c != null) {
            // The mark is set before disconnect(), so the sending thread finds it when its I/O
            // fails or returns.
            cancelled.put((int) requestId, Boolean.TRUE);
            c.disconnect();
        }
    }

    /**
     * Marks and disconnects every request in flight; the concurrent map lets this run while send()
     * adds and removes entries.
     */
    private void abortAll() {
        for (Map.Entry<Integer, HttpURLConnection> e : running.entrySet()) {
            cancelled.put(e.getKey(), Boolean.TRUE);
            e.getValue().disconnect();
        }
    }

    /**
     * Runs after each execute() and on registration; it does nothing while any request is in
     * flight or no listener is waiting.
     */
    private void notifyIfIdle() {
        if (!running.isEmpty() || idleListeners.isEmpty()) {
            return;
        }
        // The listeners are copied and then removed, so each fires only once, even if another
        // thread registers one in between.
        final List<SimpleCallback> listeners = new ArrayList<SimpleCallback>(idleListeners);
        idleListeners.removeAll(listeners);
        // Delivery is posted to the main looper, so listeners never run on the sending thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SimpleCallback l : listeners) {
                    l.onComplete();
                }
            }
        });
    }

    // ---------------------------------------------------------------- views and cameras

    public void requestViews(ResponseCallback ok, CommandCallback fail) {
        execute(request("GetViews"), false, ok, fail);
    }

    public void requestCameras(String viewId, ResponseCallback ok, CommandCallback fail) {
        // A null viewId leaves out the ViewId parameter, because request() drops pairs whose value
        // is null.
        execute(request("GetCameras", "ViewId", viewId), false, ok, fail);
    }

    public void requestProperties(String itemId, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetProperties", "ItemId", itemId), false, ok, fail);
    }

    public void requestOutputsAndEvents(String viewId, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetOutputsAndEvents", "ViewId", viewId), false, ok, fail);
    }

    // ---------------------------------------------------------------- video

    public void requestVideoStream(String cameraId, String fps, String quality, HashMap<String, String> cropInfo,
                                   String signalType, String delivery, String streamType,
                                   ResponseCallback ok, CommandCallback fail) {
        // Quality is sent as ComprLevel and delivery as MethodType; any null argument is left out
        // of the command.
        Command c = request("RequestStream", "CameraId", cameraId, "Fps", fps, "ComprLevel", quality,
                "SignalType", signalType, "MethodType", delivery, "StreamType", streamType);
        // Crop entries are added after the fixed parameters; a null map adds nothing.
        putAll(c, cropInfo);
        execute(c, false, ok, fail);
    }

    public void requestDirectStream(String cameraId, ResponseCallback ok, CommandCallback fail) {
        // Fixed values request a live, pushed, native stream for the camera.
        execute(request("RequestStream", "CameraId", cameraId, "SignalType", "Live", "MethodType", "Push",
                "StreamType", "Native"), false, ok, fail);
    }

    public void requestSegment(String streamId, String start, String end, String duration, String resolution,
                               boolean pull, ResponseCallback ok, CommandCallback fail) {
        // pull selects MethodType Pull, otherwise Push.
        execute(request("RequestSegment", "VideoId", streamId, "StartTime", start, "EndTime", end,
                "Duration", duration, "Resolution", resolution, "MethodType", pull ? "Pull" : "Push"), false, ok, fail);
    }

    public void requestVideoProperties(String videoId, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetStreamProperties", "VideoId", videoId), false, ok, fail);
    }

    public void sendRegion(String videoId, int left, int top, int right, int bottom, int count, int realWidth,
                           ResponseCallback ok, CommandCallback fail) {
        // The region edges, the count and the destination width are sent as decimal strings, for
        // example left 10 becomes "10".
        execute(request("ChangeStream", "VideoId", videoId, "SrcLeft", Integer.toString(left),
                "SrcTop", Integer.toString(top), "SrcRight", Integer.toString(right),
                "SrcBottom", Integer.toString(bottom), "RegionCount", Integer.toString(count),
                "DestWidth", Integer.toString(realWidth)), false, ok, fail);
    }

    public void sendCommand(String videoId, String command, String params, ResponseCallback ok, CommandCallback fail) {
        execute(request("ControlStream", "VideoId", videoId, "Command", command, "Params", params), false, ok, fail);
    }

    public void sendValue(String videoId, double value, ResponseCallback ok, CommandCallback fail) {
        // Double.toString renders the value, so 2 becomes "2.0" and 0.5 becomes "0.5".
        execute(request("ControlStream", "VideoId", videoId, "Value", Double.toString(value)), false, ok, fail);
    }

    /** A PTZ move or zoom ("ZoomIn", "ZoomOut", "Up", …). */
    public void sendParameter(String videoId, String parameter, ResponseCallback ok, CommandCallback fail) {
        execute(request("ControlPTZ", "VideoId", videoId, "PtzMove", parameter), false, ok, fail);
    }

    /** A PTZ gesture ("Swipe", "TapAndHold") at x, y (percent from the centre) lasting duration ms. */
    public void sendPtzGesture(String videoId, String cameraId, String gesture, String x, String y, String duration,
                               boolean hold, ResponseCallback ok, CommandCallback fail) {
        // hold is sent as Hold Yes or No; the other values pass through as given.
        execute(request("ControlPTZ", "VideoId", videoId, "CameraId", cameraId, "PtzGesture", gesture, "X", x, "Y", y,
                "Duration", duration, "Hold", hold ? "Yes" : "No"), false, ok, fail);
    }

    /** Moves the PTZ camera to a preset. */
    public void sendSelection(String videoId, String preset, ResponseCallback ok, CommandCallback fail) {
        execute(request("ControlPTZ", "VideoId", videoId, "PtzPreset", preset), false, ok, fail);
    }

    public void seekPlayback(String videoId, String days, String hours, String minutes, String mode,
                             ResponseCallback ok, CommandCallback fail) {
        // mode is sent as the SignalType of the changed stream.
        execute(request("ChangeStream", "VideoId", videoId, "Days", days, "Hours", hours, "Minutes", minutes,
                "SignalType", mode), false, ok, fail);
    }

    public void setDownsamplingSource(String videoId, String source, ResponseCallback ok, CommandCallback fail) {
        execute(request("ChangeStream", "VideoId", videoId, "DownsamplingSource", source), false, ok, fail);
    }

    public void stopVideo(String videoId, ResponseCallback ok, CommandCallback fail) {
        // Stopping is sent as a ChangeStream with Speed 0.
        execute(request("ChangeStream", "VideoId", videoId, "Speed", "0"), false, ok, fail);
    }

    public void pauseVideo(String videoId, ResponseCallback ok, CommandCallback fail) {
        // Pause and resume differ only in the Pause value, Yes or No.
        execute(request("ChangeStream", "VideoId", videoId, "Pause", "Yes"), false, ok, fail);
    }

    public void resumeVideo(String videoId, ResponseCallback ok, CommandCallback fail) {
        execute(request("ChangeStream", "VideoId", videoId, "Pause", "No"), false, ok, fail);
    }

    public void closeVideoStream(String videoId, ResponseCallback ok, CommandCallback fail) {
        // stopStream and stopAudioStream both send this same CloseStream command.
        execute(request("CloseStream", "VideoId", videoId), false, ok, fail);
    }

    public void stopStream(String videoId, ResponseCallback ok, CommandCallback fail) {
        closeVideoStream(videoId, ok, fail);
    }

    public void createBookmark(String videoId, String text, ResponseCallback ok, CommandCallback fail) {
        // text becomes the bookmark's Description parameter.
        execute(request("CreateBookmark", "VideoId", videoId, "Description", text), false, ok, fail);
    }

    /** Thumbnail (Base64 JPEG) and Timestamp of a camera near a time. */
    public void requestStreamInfo(String cameraId, String mode, String width, String height, String time,
                                  String range, ResponseCallback ok, CommandCallback fail) {
        // Both thumbnail requests send GetThumbnail; this one sends Range where the detailed one
        // sends MaxTime and Filter.
        execute(request("GetThumbnail", "CameraId", cameraId, "ComparisonType", mode, "Width", width,
                "Height", height, "Time", time, "Range", range), false, ok, fail);
    }

    public void requestStreamInfoDetailed(String cameraId, String mode, String width, String height, String time,
                                          String maxTime, String filter, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetThumbnail", "CameraId", cameraId, "ComparisonType", mode, "Width", width,
                "Height", height, "Time", time, "MaxTime", maxTime, "Filter", filter), false, ok, fail);
    }

    // ---------------------------------------------------------------- audio

    public void requestAudioStream(String itemId, String time, HashMap<String, String> params, String signalType,
                                   String delivery, ResponseCallback ok, CommandCallback fail) {
        // time and delivery become the Time and MethodType parameters; null values are left out.
        Command c = request("RequestAudioStream", "ItemId", itemId, "Time", time, "SignalType", signalType,
                "MethodType", delivery);
        // Entries from params follow the fixed ones, and null entries are skipped.
        putAll(c, params);
        execute(c, false, ok, fail);
    }

    public void requestAudioStreams(String[] itemIds, String time, HashMap<String, String> params, String signalType,
                                    String delivery, ResponseCallback ok, CommandCallback fail) {
        // Ids are joined with commas, so {"a","b","c"} gives "a,b,c"; an empty array gives an
        // empty ItemId, which is still sent because it is not null.
        StringBuilder ids = new StringBuilder();
        for (String id : itemIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        // The joined list is sent as a single ItemId through requestAudioStream.
        requestAudioStream(ids.toString(), time, params, signalType, delivery, ok, fail);
    }

    public void stopAudioStream(String streamId, ResponseCallback ok, CommandCallback fail) {
        // Audio streams are closed with the same CloseStream command as video.
        closeVideoStream(streamId, ok, fail);
    }

    /** Starts an outgoing (push-to-talk) audio stream to a speaker; the answer carries StreamId. */
    public void sendControlCommand(String itemId, String encoding, String sampleRate, String bits, String channels,
                                   ResponseCallback ok, CommandCallback fail) {
        // The audio format values are sent as AudioEncoding, SamplingRate, BitsPerSample and
        // Channels.
        execute(request("RequestAudioPush", "ItemId", itemId, "AudioEncoding", encoding, "SamplingRate", sampleRate,
                "BitsPerSample", bits, "Channels", channels), false, ok, fail);
    }

    public void sendExtendedControlCommand(String itemId, String encoding, String sampleRate, String bits,
                                           String channels, ResponseCallback ok, CommandCallback fail) {
        // Identical to sendControlCommand except for the added Secondary Yes parameter.
        execute(request("RequestAudioPush", "ItemId", itemId, "AudioEncoding", encoding, "SamplingRate", sampleRate,
                "BitsPerSample", bits, "Channels", channels, "Secondary", "Yes"), false, ok, fail);
    }

    // ---------------------------------------------------------------- investigations and exports

    public void requestInvestigations(String investigationId, boolean imported, ResponseCallback ok, CommandCallback fail) {
        // imported is sent as Yes or No.
        execute(request("GetInvestigations", "InvestigationId", investigationId, "Imported", imported ? "Yes" : "No"),
                false, ok, fail);
    }

    public void requestExports(String exportId, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetExports", "ExportId", exportId), false, ok, fail);
    }

    public void requestPlaybackEntries(String investigationId, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetPlaybackEntries", "InvestigationId", investigationId), false, ok, fail);
    }

    public void createExport(String videoId, String description, String start, String end,
                             ResponseCallback ok, CommandCallback fail) {
        execute(request("CreateExport", "VideoId", videoId, "Description", description, "StartTime", start,
                "EndTime", end), false, ok, fail);
    }

    /** A new investigation of one camera; CreateInvestigationActivity passes its name first. The answer carries ItemId. */
    public void startExport(String name, String videoId, String start, String end,
                            ResponseCallback ok, CommandCallback fail) {
        // name travels as the Name parameter of StartExport.
        execute(request("StartExport", "Name", name, "VideoId", videoId, "StartTime", start,
                "EndTime", end), false, ok, fail);
    }

    public void prepareInvestigation(String investigationId, ResponseCallback ok, CommandCallback fail) {
        execute(request("PrepareInvestigation", "InvestigationId", investigationId), false, ok, fail);
    }

    public void prepareExport(String exportId, ResponseCallback ok, CommandCallback fail) {
        execute(request("PrepareExport", "ExportId", exportId), false, ok, fail);
    }

    public void downloadExport(String exportId, String position, ResponseCallback ok, CommandCallback fail) {
        // position is passed on as the Position parameter of DownloadExport.
        execute(request("DownloadExport", "ExportId", exportId, "Position", position), false, ok, fail);
    }

    // ---------------------------------------------------------------- alarms

    public void requestAlarmFilters(ResponseCallback ok, CommandCallback fail) {
        execute(request("GetAlarmSettings"), false, ok, fail);
    }

    public void requestAlarms(String action, String time, boolean reverse, boolean ownOnly, String states,
                              String priorities, String alarmId, ResponseCallback ok, CommandCallback fail) {
        // Both flags become Yes or No; a null alarmId, states or priorities leaves out that
        // parameter.
        execute(request("GetAlarmList", "Action", action, "Time", time, "Reverse", reverse ? "Yes" : "No",
                "MyAlarmsOnly", ownOnly ? "Yes" : "No", "States", states, "Priorities", priorities,
                "AlarmId", alarmId), false, ok, fail);
    }

    public void updateAlarm(String alarmId, HashMap<String, String> values, ResponseCallback ok, CommandCallback fail) {
        Command c = request("UpdateAlarm", "AlarmId", alarmId);
        // The values map supplies the fields to change; without it, only AlarmId is sent.
        putAll(c, values);
        execute(c, false, ok, fail);
    }

    public void requestCredentialHolders(String systemId, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetAlarmUsers", "SystemId", systemId), false, ok, fail);
    }

    public void markPushSource(String sourceId, ResponseCallback ok, CommandCallback fail) {
        execute(request("MarkPushSource", "SourceId", sourceId), false, ok, fail);
    }

    // ---------------------------------------------------------------- access control

    public void requestAccessControlDoors(ResponseCallback ok, CommandCallback fail) {
        execute(request("GetAccessControlDoors"), false, ok, fail);
    }

    public void requestAccessControlDoor(String doorId, ResponseCallback ok, CommandCallback fail) {
        // The same GetAccessControlDoors command as the full list, narrowed by DoorId.
        execute(request("GetAccessControlDoors", "DoorId", doorId), false, ok, fail);
    }

    public void requestDoorState(String doorId, String systemId, ResponseCallback ok, CommandCallback fail) {
        execute(request("GetAccessControlDoorState", "DoorId", doorId, "AccessControlSystemId", systemId), false, ok, fail);
    }

    public void requestAccessControlEvents(ResponseCallback ok, CommandCallback fail) {
        execute(request("GetAccessControlEvents"), false, ok, fail);
    }

    public void requestAccessControlEvent(String eventId, ResponseCallback ok, CommandCallback fail) {
        // The single-event and paged variants all send GetAccessControlEvents, each with different
        // parameters.
        execute(request("GetAccessControlEvents", "EventId", eventId), false, ok, fail);
    }

    public void requestAccessControlEventPage(String time, String pageSize, String pageNumber, String filter,
                                              ResponseCallback ok, CommandCallback fail) {
        execute(request("GetAccessControlEvents", "Time", time, "PageSize", pageSize, "PageNumber", pageNumber,
                "Filter", filter), false, ok, fail);
    }

    public void requestSystemConfig(ResponseCallback ok, CommandCallback fail) {
        execute(request("GetAccessControlSystems"), false, ok, fail);
    }

    public void executeDeviceCommand(String systemId, String deviceId, String command,
                                     ResponseCallback ok, CommandCallback fail) {
        // command is sent as CommandId.
        execute(request("ExecuteAccessControlCommand", "AccessControlSystemId", systemId, "DeviceId", deviceId,
                "CommandId", command), false, ok, fail);
    }

    /** Sends the command named type with the two values as its parameters. */
    public void executeCommand(String type, String value, String details, ResponseCallback ok, CommandCallback fail) {
        // type becomes the command name itself, so any Request name can be sent; a null value or
        // details is left out.
        execute(request(type, "Value", value, "Details", details), false, ok, fail);
    }

    // ---------------------------------------------------------------- sending

    private static Command request(String name, String... params) {
        // Every command built here has type Request.
        Command c = new Command("Request", name);
        // Params are read as name, value pairs, and an odd trailing name is ignored; for example,
        // three arguments add only the first pair.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // Pairs with a null value are skipped, which lets callers pass optional arguments as
            // null.
            if (params[i + 1] != null) {
                c.addInputParam(params[i], params[i + 1]);
            }
        }
        return c;
    }

    /**
     * A null map, or null values in it, add nothing.
     */
    private static void putAll(Command c, Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    c.addInputParam(e.getKey(), e.getValue());
                }
            }
        }
    }

    private static boolean isOk(Command c) {
        // The Result must equal OK ignoring case, so "ok" also passes; a null command is never OK.
        return c != null && "OK".equalsIgnoreCase(c.getResult());
    }

    /**
     * Runs entirely on the caller's thread: send, an optional retry, then exactly one of the
     * callbacks unless the request was cancelled.
     */
    private void execute(Command command, boolean encrypt, ResponseCallback ok, CommandCallback fail) {
        Command response = send(command, encrypt);
        // The retry happens only once, and only when the server reports ERROR_INVALID_CONNECTION,
        // reconnecting is enabled, login() has stored a username and reconnect() succeeds;
        // otherwise the first answer is used.
        if (response != null && response.getErrorCode() == ERROR_INVALID_CONNECTION && reconnectEnabled
                && username != null && reconnect()) {
            // The resend goes through send() again, so it gets a new sequence number and carries
            // the new ConnectionId.
            response = send(command, encrypt);
        }
        try {
            // getSeq() holds the number of the last send; a cancel mark for it is consumed here
            // and no callback runs.
            if (cancelled.remove(command.getSeq()) != null) {
                return;
            }
            if (isOk(response)) {
                if (ok != null) {
                    ok.onCommand(response);
                }
            } else if (fail != null) {
                fail.onCommand(response);
            }
        } finally {
            // This is in finally so idle listeners are checked even when a callback throws.
            notifyIfIdle();
        }
    }

    private boolean reconnect() {
        // A failed Connect stops the retry before any LogIn is tried.
        if (!isOk(connect())) {
            return false;
        }
        // The stored credentials are sent again, encrypted with the key just agreed in connect().
        return isOk(send(request("LogIn", "Username", username, "Password", password), true));
    }

    /**
     * Posts one command and reads the answer. A server that can't be reached gives Command(code).
     */
    public Command send(Command command, boolean encrypt) {
        // Each call takes the next number under the instance lock, so concurrent sends never share
        // a seq.
        int seq;
        synchronized (this) {
            seq = ++sequence;
        }
        // The seq is stored on the command so execute() and cancelRequest can find this request.
        command.setSeq(seq);
        HttpURLConnection c = null;
        // Becomes true once the output stream opens, which separates failures to connect from
        // failures after the server was reached.
        boolean reached = false;
        try {
            c = (HttpURLConnection) getUrl().openConnection();
            // For HTTPS, a new TLS context with the stored trust manager is installed on every
            // connection.
            if (c instanceof HttpsURLConnection) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { trustManager }, null);
                ((HttpsURLConnection) c).setSSLSocketFactory(context.getSocketFactory());
            }
            // Registered before any I/O, so cancelRequest can disconnect it while it is connecting
            // or waiting for the answer.
            running.put(seq, c);
            // The XML is followed by a blank line and encoded as UTF-8, so body.length counts
            // bytes, not characters.
            byte[] body = (toXml(command, encrypt) + "\r\n\r\n").getBytes("UTF-8");
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-type", "text/xml");
            c.setRequestProperty("Accept", "text/xml");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            // Fixed-length mode sends a Content-Length equal to that byte count instead of
            // buffering the body.
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            // Reaching this point means the connection was established, so later timeouts are read
            // timeouts.
            reached = true;
            out.write(body);
            out.close();
            if (cancelled.containsKey(seq)) { // after disconnect() the JDK would reconnect and wait out the read timeout
                return transportError(ERROR_NETWORK, "Cancelled");
            }
            // Any status other than 200 becomes ERROR_NETWORK with the status in the text, for
            // example "HTTP 500".
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return transportError(ERROR_NETWORK, "HTTP " + c.getResponseCode());
            }
            // The whole body is read before parsing; parse() returns null for malformed XML or an
            // EncryptedCommand that cannot be decrypted.
            Command response = parse(readAll(c.getInputStream()));
            if (response == null) {
                return transportError(ERROR_NETWORK, "Unreadable answer");
            }
            // The answer carries the request's seq so it matches the cancel marks that execute()
            // checks.
            response.setSeq(seq);
            // The extra params always get a map, which holds the Server header only when the
            // server sent one.
            Map<String, String> extra = new HashMap<String, String>();
            if (c.getHeaderField("Server") != null) {
                extra.put("Server", c.getHeaderField("Server"));
            }
            response.setExtraParams(extra);
            return response;
        } catch (SocketTimeoutException e) {
            Logger.debug(TAG, command.getName() + " timed out");
            // A timeout after the connection opened is a read timeout; it is reported as
            // ERROR_NETWORK and does not touch the connectivity state.
            if (reached) {
                return transportError(ERROR_NETWORK, e.toString());
            }
            // as network/HttpConnection: a connect timeout means the connection is lost
            ConnectivityStateReceiver.disconnectIfConnected();
            // A timeout before that point is reported as ERROR_TIMEOUT.
            return transportError(ERROR_TIMEOUT, e.toString());
        } catch (SSLException e) {
            // TLS failures give ERROR_SSL; this catch comes before the generic one so they are not
            // reported as network errors.
            return transportError(ERROR_SSL, e.toString());
        } catch (Exception e) {
            Logger.debug(TAG, command.getName() + " failed: " + e);
            if (!reached) { // refused: the server is gone, as with a connect timeout
                ConnectivityStateReceiver.disconnectIfConnected();
            }
            // Every other failure, including the I/O error of a disconnected request, becomes
            // ERROR_NETWORK.
            return transportError(ERROR_NETWORK, e.toString());
        } finally {
            // The entry is always removed, so running holds only requests in flight and
            // notifyIfIdle can see an empty map.
            running.remove(seq);
            if (c != null) {
                // The connection is released on every path, including the early returns.
                c.disconnect();
            }
        }
    }

    /**
     * A transport failure carries only its code and the exception or status text, so callers can
     * tell it apart by the code.
     */
    private static Command transportError(int code, String text) {
        Command c = new Command(code);
        c.setErrorString(text);
        return c;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // Bytes are collected first and decoded once at the end, so a UTF-8 character split
        // between two 8192-byte chunks stays whole.
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    // ---------------------------------------------------------------- XML

    static String escape(String s) {
        // Escapes &, <, > and double quotes, and writes CR and LF as character references, so a
        // parser keeps line breaks inside the double-quoted attribute values instead of turning
        // them into spaces.
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\n': b.append("&#10;"); break;
                case '\r': b.append("&#13;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    /** The request envelope of ServerConnection.toXml. */
    String toXml(Command command, boolean encrypt) {
        // The inner Command is built on its own because it is either inlined or encrypted as a
        // whole.
        StringBuilder cmd = new StringBuilder();
        cmd.append("<Command><Type>").append(escape(command.getType())).append("</Type><Name>")
                .append(escape(command.getName())).append("</Name><InputParams>");
        // Each input parameter becomes an empty Param element with Name and Value attributes, in
        // the map's iteration order.
        for (Map.Entry<String, String> e : command.getInputParams().entrySet()) {
            cmd.append("<Param Name=\"").append(escape(e.getKey())).append("\" Value=\"")
                    .append(escape(e.getValue())).append("\" />");
        }
        cmd.append("</InputParams></Command>");
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Communication>");
        // The ConnectionId is written in clear text, outside any EncryptedCommand, and only when
        // one is set.
        if (connectionId != null) {
            xml.append("<ConnectionId>").append(escape(connectionId)).append("</ConnectionId>");
        }
        // With encrypt, the inner XML is replaced by secureChannel's encrypted text, which needs
        // the shared key from connect().
        if (encrypt) {
            xml.append("<EncryptedCommand>").append(secureChannel.encrypt(cmd.toString())).append("</EncryptedCommand>");
        } else {
            xml.append(cmd);
        }
        return xml.append("</Communication>").toString();
    }

    /** Reads a response envelope (decrypting an EncryptedCommand) into a Command. */
    Command parse(String data) {
        try {
            // Surrounding whitespace is trimmed first, since an XML parser rejects content before
            // the XML declaration.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(data.trim())));
            // getElementsByTagName searches all descendants, so Command and EncryptedCommand are
            // found at any depth, and the first in document order wins.
            Element command = first(doc.getDocumentElement(), "Command");
            Element encrypted = first(doc.getDocumentElement(), "EncryptedCommand");
            if (encrypted != null) {
                // A null result from decrypt makes the whole answer unreadable, which send()
                // reports as ERROR_NETWORK.
                String plain = secureChannel.decrypt(encrypted.getTextContent());
                if (plain == null) {
                    return null;
                }
                // The decrypted text is parsed as its own document, and its root replaces any
                // plain Command.
                command = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(plain))).getDocumentElement();
            }
            // An envelope with neither element yields null.
            if (command == null) {
                return null;
            }
            Command c = new Command();
            for (Element e : elements(command)) {
                String tag = e.getTagName();
                if ("Type".equals(tag)) {
                    c.setType(e.getTextContent());
                } else if ("Name".equals(tag)) {
                    c.setName(e.getTextContent());
                } else if ("Result".equals(tag)) {
                    c.setResult(e.getTextContent());
                } else if ("ErrorCode".equals(tag)) {
                    try {
                        // Whitespace around the code is trimmed; a non-numeric code becomes 9999.
                        c.setErrorCode(Integer.parseInt(e.getTextContent().trim()));
                    } catch (NumberFormatException ex) {
                        c.setErrorCode(9999);
                    }
                } else if ("ErrorString".equals(tag)) {
                    c.setErrorString(e.getTextContent());
                } else if ("InputParams".equals(tag) || "OutputParams".equals(tag)) {
                    // Params come from the Name and Value attributes of each child; a missing
                    // attribute reads as an empty string, as DOM getAttribute returns.
                    for (Element p : elements(e)) {
                        if ("InputParams".equals(tag)) {
                            c.addInputParam(p.getAttribute("Name"), p.getAttribute("Value"));
                        } else {
                            c.addOutputParam(p.getAttribute("Name"), p.getAttribute("Value"));
                        }
                    }
                } else if ("SubItems".equals(tag)) {
                    for (Element i : elements(e)) {
                        // SubsCount is read through attr(), so it is null when absent rather than
                        // empty.
                        Command.ResultItem item = new Command.ResultItem(i.getAttribute("Id"), i.getAttribute("Name"),
                                i.getAttribute("Type"), attr(i, "SubsCount"));
                        // Total and Progress are likewise null when absent.
                        item.setCounts(attr(i, "Total"), attr(i, "Progress"));
                        // The source size is set only when SrcWidth is present; SrcHeight is then
                        // read as is.
                        if (i.hasAttribute("SrcWidth")) {
                            item.setSourceSize(i.getAttribute("SrcWidth"), i.getAttribute("SrcHeight"));
                        }
                        c.addSubItem(item);
                    }
                } else if ("Items".equals(tag)) {
                    for (Element i : elements(e)) {
                        // Each child goes through parseItem, which also handles nested Items.
                        c.addCommandItem(parseItem(i));
                    }
                } else if ("OEHeaderGroup".equals(tag)) {
                    parseOutputsAndEvents(c, e);
                } else if ("Exports".equals(tag)) {
                    for (Element x : elements(e)) {
                        // Numeric attributes go through number(), so a missing or malformed value
                        // becomes -1; State is then narrowed to int.
                        c.addExportSubItem(c.new ExportSubItem(x.getAttribute("ExportId"), x.getAttribute("Name"),
                                x.getAttribute("CameraId"), x.getAttribute("CameraName"), x.getAttribute("Type"),
                                number(x, "StartTime"), number(x, "EndTime"), number(x, "QueuedTime"),
                                number(x, "CompletedTime"), number(x, "Size"), x.getAttribute("User"),
                                x.getAttribute("ThumbLink"), (int) number(x, "State"), x.getAttribute("Link")));
                    }
                } else if ("Thumbnail".equals(tag)) {
                    // The Thumbnail text is stored as is, without decoding.
                    c.setBinaryData(e.getTextContent());
                } else if ("Sequences".equals(tag)) {
                    for (Element s : elements(e)) {
                        // Each Sequences child becomes one TimeRange, with -1 for a bound that
                        // cannot be read.
                        c.addTimeRange(new TimeRange(number(s, "StartTime"), number(s, "EndTime")));
                    }
                }
            }
            // Unknown tags are ignored, so the Command holds only the parts handled above.
            return c;
        } catch (Exception e) {
            Logger.debug(TAG, "Can't read answer: " + e);
            // Any parse or decrypt exception becomes null, which send() reports as an unreadable
            // answer.
            return null;
        }
    }

    /**
     * Builds one configuration item and its subtree from an element, recursing through nested
     * Items.
     */
    private static ConfigItem parseItem(Element i) {
        UUID id = null;
        try {
            // A missing or malformed Id leaves the id null instead of failing the whole answer.
            id = UUID.fromString(i.getAttribute("Id"));
        } catch (IllegalArgumentException e) {
            // items without an id
        }
        // Folder is null when absent, while Type and Name read as empty strings.
        ConfigItem item = new ConfigItem(i.getAttribute("Type"), i.getAttribute("Name"), attr(i, "Folder"), id);
        for (Element child : elements(i)) {
            if ("Properties".equals(child.getTagName())) {
                // Every attribute of a Properties child becomes one property, mapping name to
                // value.
                NamedNodeMap attrs = child.getAttributes();
                for (int k = 0; k < attrs.getLength(); k++) {
                    item.putProperty(attrs.item(k).getNodeName(), attrs.item(k).getNodeValue());
                }
            } else if ("Items".equals(child.getTagName())) {
                for (Element sub : elements(child)) {
                    item.addChild(parseItem(sub));
                }
            }
        }
        return item;
    }

    /**
     * {@code <OEHeaderGroup Name="Outputs|Events">} holds OEGroup elements (a group per camera,
     * each a list headed by the group) and loose OEItem elements (gathered in one list headed by
     * an empty group). Rows: name = ObjectId (the trigger), value = Name, flag = Activatable.
     */
    private static void parseOutputsAndEvents(Command c, Element header) {
        // Any group name other than Outputs is treated as Events.
        boolean outputs = "Outputs".equals(header.getAttribute("Name"));
        List<Command.ListItem> loose = new ArrayList<Command.ListItem>();
        // The loose list starts with a placeholder header row whose name and camera are empty.
        loose.add(c.new ListItem(0, null, "", "", "false"));
        for (Element e : elements(header)) {
            if ("OEGroup".equals(e.getTagName())) {
                List<Command.ListItem> group = new ArrayList<Command.ListItem>();
                // Each group list starts with a header row holding the group's Name and CameraId,
                // then one row per child.
                group.add(c.new ListItem(0, null, e.getAttribute("Name"), e.getAttribute("CameraId"), "false"));
                for (Element row : elements(e)) {
                    group.add(row(c, row));
                }
                if (outputs) {
                    c.addOutputItems(group);
                } else {
                    c.addEventItems(group);
                }
            } else if ("OEItem".equals(e.getTagName())) {
                loose.add(row(c, e));
            }
        }
        // The loose list is added only when at least one OEItem follows its header; for example,
        // two OEGroups and one OEItem give three lists, the last with two entries.
        if (loose.size() > 1) {
            if (outputs) {
                c.addOutputItems(loose);
            } else {
                c.addEventItems(loose);
            }
        }
    }

    private static Command.ListItem row(Command c, Element e) {
        // Activatable becomes "true" only for exactly Yes; any other value, or none, gives
        // "false".
        return c.new ListItem(e.getAttribute("ObjectId"), e.getAttribute("Name"), e.getAttribute("CameraId"),
                Boolean.toString("Yes".equals(e.getAttribute("Activatable"))));
    }

    private static Element first(Element parent, String tag) {
        // Searches all descendants, not just direct children.
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static List<Element> elements(Element parent) {
        List<Element> result = new ArrayList<Element>();
        // Only direct children that are elements are kept, skipping text, whitespace and comments.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String attr(Element e, String name) {
        // Returns null when the attribute is absent, unlike getAttribute, which gives an empty
        // string.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static long number(Element e, String name) {
        try {
            return Long.parseLong(e.getAttribute(name));
        } catch (NumberFormatException ex) {
            // A missing or non-numeric attribute yields -1.
            return -1;
        }
    }

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            // The first X509TrustManager found is returned.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "No default trust manager", e);
        }
        // Reached when no X509 manager exists or the factory failed.
        return null;
    }
}
