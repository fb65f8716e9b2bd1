package com.velvoza.mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvoza.mobile.addressbook.AddressBookResult;
import com.velvoza.mobile.addressbook.AddressBookService;
import com.velvoza.mobile.AlarmStateEntry;
import com.velvoza.mobile.banner.Banner;
import com.velvoza.mobile.network.LoginAttempt;
import com.velvoza.mobile.network.ServerConnection;
import com.velvoza.mobile.pushnotifications.NotificationSender;
import com.velvoza.mobile.pushnotifications.MilestonePushMessage;
import com.velvoza.mobile.ux.AlarmsFragment.AlarmItem;
import com.velvoza.mobile.ux.BannerScrollView;
import com.velvoza.mobile.ux.DialogUtils;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.RecentHistoryDialog;
import com.velvoza.xpmobilesdk.CommunicationChannel;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.callbacks.CommandCallback;
import com.velvoza.xpmobilesdk.callbacks.ResponseCallback;
import com.velvoza.xpmobilesdk.callbacks.ResultCallback;
import com.velvoza.xpmobilesdk.callbacks.StringCallback;
import com.velvoza.xpmobilesdk.communication.CameraVideoStream;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.Command.ItemGroup;
import com.velvoza.xpmobilesdk.communication.Command.ListItem;
import com.velvoza.xpmobilesdk.communication.Command.ResultItem;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;
import com.velvoza.xpmobilesdk.communication.SearchResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

public class MainApplication extends Application
{
    private static final String logTag = "MainApplication";

    /**
     * Taken from the login response in connectToServer and set back to null by disconnect; the
     * recording-history, push, banner and footage helpers go through it, so they need a completed
     * connection.
     */
    private ServerConnection serverConnection = null;

    /**
     * host and port are copied from the server config only after connectToServer gets a login
     * response; they build audio URLs and video channels, and loginWithCredentials refuses to
     * connect while host is null or port is 0.
     */
    private String host = null;
    private int port = 0;

    /**
     * Running video stream threads keyed by video id. startVideoChannel adds them,
     * stopVideoChannel and stopVideoChannels remove them, and isVideoReady treats a key here as an
     * open stream; Hashtable keeps single calls synchronized because stream callbacks and the UI
     * both touch it.
     */
    private Hashtable<String, CameraVideoStream> videoChannels = new Hashtable<String, CameraVideoStream>();
    /**
     * Per-video frame queues that enqueueFrame writes into; a frame is delivered only if its video
     * id already has a queue here, and the queue is dropped when that video's channel stops.
     */
    private Hashtable<String, Queue<FrameMessage2>> frameQueues = new Hashtable<String, Queue<FrameMessage2>>();

    /**
     * Camera list kept for screens through setCameras, getCameras and getCameraAt; no request
     * refreshes it.
     */
    private ResultItem[] cameras = null;
    /**
     * Whatever list setAccessControlEvents stored last (getAccessControlDoors stores its doors
     * here); findAccessControlEvent searches it by id.
     */
    private List<EventItem> accessControlEvents = null;

    /**
     * Frames per second used by requestVideoStream when the caller gives no rate, and passed to
     * every CameraVideoStream; loadPreferences overwrites it from the FPS preference.
     */
    private float frameRate = 8;
    /**
     * Sent as a decimal string with every non-upload video request, so the default goes out as
     * "73".
     */
    private int imageQuality = 73;
    private int imageSize = 51;

    /**
     * When true, stopVideoChannel also asks the server to close the stream; loadPreferences stores
     * the inverse of the BandwidthOptimization preference here.
     */
    private boolean bandwidthOptimization = false;
    private boolean autoScaling = true;
    private boolean defaultEnabled = true;

    /**
     * Path segment appended to the external cache directory in loadThumbnail, giving
     * <cache>/thumbnails/<cameraId>.jpg.
     */
    private String thumbnailDir = File.separator + "thumbnails" + File.separator; 

    private boolean keepAlive = false;

    /**
     * Locale the app forces onto its resources; setLanguage sets it and applyLocale reapplies it
     * after configuration changes.
     */
    private Locale locale = null;
    /**
     * Static so getAppContext and getLocalizedString work without an instance; it is null until
     * onCreate runs.
     */
    private static Context appContext;

    /**
     * Per-login state created after a successful login and cleared by disconnect; prepareExport,
     * getExports, clearCachedFiles, logServerConnected and requestVideoStream use it without a
     * null check, so they require a completed login.
     */
    private ConnectionSession session = null;

    /**
     * Read from resources in onCreate; it is the first path segment of audio URLs and is passed to
     * every video stream.
     */
    private String serverAlias = "";

    /**
     * Mirrors the AnalyticsMode preference and uses the same default; setAnalyticsMode writes
     * both, while updateAnalyticsTracking reads the preference and enables collection only for the
     * value 1.
     */
    private int analyticsMode = -2;

    private String pendingSearch = "";

    private boolean playbackAutoHide = false;

    /**
     * Static copy of the oem_enabled resource, set in onCreate.
     */
    public static boolean oemEnabled;

    /**
     * Outcome shared by connectToServer, loginWithCredentials and the login callbacks: null means
     * success, anything else is the error to show.
     */
    private ErrorInfo loginResult;

    /**
     * The user's push switch; isPushEnabled also requires that the build has push available.
     */
    private boolean pushNotifications = true;
    /**
     * Cached copy of the HideDemoServer preference; isHideDemoServer reads the preference and uses
     * this only as its default.
     */
    private boolean hideDemoServer = false;

    private Bitmap snapshot = null;
    private boolean downsamplingActive = false;

    private boolean hideBanner = false;

	// Only the 5 most recent entries are stored in the list.
	private static final int MAX_HISTORY_ITEM_COUNT = 5;
	// This is the name of the keys for retrieving the stored history items
	private static final String SEARCH_HISTORY_KEY = "SearchHistoryItem"; 
	/**
	 * Null until loadPreferences fills it, so addSearchHistory needs loadPreferences to have run;
	 * it holds the newest search first and at most MAX_HISTORY_ITEM_COUNT entries.
	 */
	private ArrayList<String> searchHistory = null;

	public String getPendingSearch()
	{
		return pendingSearch;
	}

	public void setPendingSearch(String search)
	{
		pendingSearch = search;
	}

	/**
	 * Keys "States" and "Priorities", each present only when the server sent entries for it; the
	 * loadAlarmFilters callback replaces the whole map at once.
	 */
	private Map<String, List<AlarmStateEntry>> alarmFilters = null;

	private Long pendingSettingsServerId = null;

	public Long getPendingSettingsServerId() {
		return pendingSettingsServerId;
	}

	public void setPendingSettingsServerId(Long serverId) {
		this.pendingSettingsServerId = serverId;
	}

	/**
	 * Last result of getSystemConfig; loadSystemConfig returns it without a new request.
	 */
	private ItemList systemConfig = null;

	private Activity currentActivity = null;
	private final auth.PasswordChangeSession passwordChangeSession = new auth.PasswordChangeSession();

	private String pushSourceId = null;

	// Spinner item id. Used for restoring a spinner state.
	private int spinnerItemId = 0;

    // Comm channel can be used anywhere in the application.
    public static CommunicationChannel communicationChannel = null;

    /** Lets fragments drop a callback they gave the comm channel (BaseFragment.hideLoading). */
    public static class ActivityNavigator {
        /**
         * Without a comm channel there is nothing to cancel, so the call does nothing.
         */
        public static void removeCallback(com.velvoza.xpmobilesdk.callbacks.SimpleCallback callback) {
            // A callback that was never given (null) leaves the running requests alone.
            if (callback != null && communicationChannel != null) {
                communicationChannel.cancelRequests(callback);
            }
        }
    }

    /**
     * Always true, so isStandardBuild depends only on the oem_enabled resource.
     */
    private static final Boolean standardBuild = true;

    /**
     * Refreshes alarmFilters and then systemConfig on a named background thread and returns at
     * once; the two loads run in that order on the same thread, so getSystemConfig starts only
     * after loadAlarmFilters has returned.
     */
    public void loadFilterSettingsAsync()
    {
        Thread loadingThread = new Thread("DownloadingFilterSettings") {
            @Override
            public void run() {
                loadAlarmFilters();
                getSystemConfig();
                super.run();
            }
        };
        loadingThread.start();
    }
    
    /**
     * Returns null if asked before onCreate has run.
     */
    public static Context getAppContext() {
	   return appContext;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Stored first so static helpers that need a context work for the rest of startup.
        appContext = this.getApplicationContext();

		SharedPreferences prefs = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
		// The saved language is applied before the getString call below, so resource lookups from
		// here on use the chosen locale; "auto" follows the system locale.
		setLanguage(prefs.getString("Language", "auto"));

        serverAlias = getString(R.string.communication_alias);

        final SharedPreferences sp = prefs;
        
        // The push app UUID is created once and saved; later launches find it and skip this block.
        String appUUID = sp.getString("PushNotifications_APPUUID", null);
        if (appUUID == null || appUUID.equals("")) {
            // ANDROID_ID bytes are fitted to 16: longer ids keep their first 16 bytes, shorter
            // ones are padded from a random UUID's text. For a 10-byte id, bytes 0-9 come from the
            // id and bytes 10-15 from the random string, so that UUID differs per install.
            byte[] bytes = new byte[16];
            String str = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (str != null) {
                byte[] aux = str.getBytes();
                if (aux.length != bytes.length) {
                    if (aux.length > bytes.length) {
                        System.arraycopy(aux, 0, bytes, 0, bytes.length);
                    } else {
                        System.arraycopy(aux, 0, bytes, 0, aux.length);
                        System.arraycopy(UUID.randomUUID().toString().getBytes(),
                                0, bytes, aux.length, bytes.length - aux.length);
                    }
                } else {
                    bytes = aux;
                }
            }
            Logger.debug(logTag, "UUID: " + UUID.nameUUIDFromBytes(bytes));
            // nameUUIDFromBytes gives a name-based (type 3, MD5) UUID, so the same 16 bytes always
            // map to the same UUID string.
            appUUID = UUID.nameUUIDFromBytes(bytes).toString();
            // commit writes synchronously, so the UUID is on disk before getAppUuid can be called.
            sp.edit().putString("PushNotifications_APPUUID", appUUID).commit(); 
        }
        
        oemEnabled = getResources().getBoolean(R.bool.oem_enabled);

        pushNotifications = sp.getBoolean("PushNotifications", true);

        // updateAnalyticsTracking and the log methods use this instance, so they need onCreate to
        // have run.
        analytics = FirebaseAnalytics.getInstance(this);

        // The receiver stays registered for the whole process; isOfflineMode asks the same
        // receiver class whether a network is available.
        registerReceiver(new com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    /**
     * A configuration change can bring the resources back to the system locale; applyLocale(null)
     * puts the stored locale back without changing it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        applyLocale(null);
    }
    
    /**
     * Excludes the window's whole view tree from autofill on API 26 and later; on older versions
     * the call does nothing.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void disableAutofill(Window window)
    {
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
    		window.getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    	}
    }

    /**
     * Throws IOException when there is no session, because the stream needs the session's
     * resampling support flag; it also reads the channel's trust manager, so a comm channel must
     * exist. The thread is started and then registered under videoId, replacing any earlier entry
     * with that key.
     */
    private void startVideoChannel(String videoId, String host, int port, String protocol, boolean pull, String uuid, String streamType) throws IOException
    {
        if (session == null)
        {
            throw new IOException("Exception while creating video channel - connection session has been null.");
        }
        
        CameraVideoStream channel = new CameraVideoStream(
                videoId,
                host,
                port,
                getServerAlias(),
                protocol,
                pull,
                streamType,
                getFrameRate(),
                session.supportsExtendedResampling(),
                communicationChannel.getTrustManager(),
                new StringCallback()
                {
                    // Each frame the stream reports goes to enqueueFrame under the id the stream
                    // passes back.
                    @Override
                    public void onStringMessage(String aVideoId, FrameMessage2 frame)
                    {
                        enqueueFrame(aVideoId, frame);
                    }

                    // The stream's other callback takes the stream down through stopVideoChannel,
                    // which removes it from videoChannels.
                    @Override
                    public void onString(String aVideoId)
                    {
                        stopVideoChannel(aVideoId);
                    }
                });
        
        channel.setName("VideoChannelThread for "+videoId + uuid + ".");
        channel.start();
        videoChannels.put(videoId, channel);
    }

    /**
     * Returns null without a channel or id. Otherwise asks for live, pushed MP3 audio without
     * stream headers and returns slot 0: an empty Command unless a callback has already replaced
     * it with a URL command or an error command.
     */
    public Command requestPushAudio(String videoId)
    {
        if (communicationChannel == null || videoId == null)
        {
            return null;
        }
        
        // One-element array so the callbacks can replace the Command that is returned.
        final Command[] audioUrls = { new Command() };

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("StreamDataType", "Audio");
        params.put("AudioEncoding", "Mp3");
        params.put("StreamHeaders", "NoHeaders");
        communicationChannel.requestAudioStream(videoId, null, params, "Live", "Push", createAudioUrlListener(audioUrls),
                createAudioFailureListener(audioUrls));
        return audioUrls[0];
    }

    public Command requestAudioForSources(String[] videoIds, String uuid, String timeStamp)
    {
        return requestPlaybackAudioStream(videoIds, uuid, timeStamp);
    }

    public Command requestAudioForSource(String videoId, String uuid, String timeStamp)
    {
        return requestPlaybackAudioStream(new String[] { videoId }, uuid, timeStamp);
    }

    /**
     * Requires a non-empty playback controller id in uuid and at least one video id; with more
     * than one id the multi-stream request is used, otherwise the single-stream one.
     */
    private Command requestPlaybackAudioStream(String[] videoIds, String uuid, String timeStamp)
    {
        if (communicationChannel == null || uuid == null || uuid.isEmpty())
        {
            return null;
        }
        
        final Command[] audioUrls = { new Command() };

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("StreamDataType", "Audio");
        params.put("AudioEncoding", "Mp3");
        params.put("StreamHeaders", "NoHeaders");
        params.put("PlaybackControllerId", uuid);
        Logger.debug(logTag, "Requesting audio " + Arrays.toString(videoIds));
        if(videoIds.length > 1)
            communicationChannel.requestAudioStreams(videoIds, timeStamp, params, "Playback", "Push", createAudioUrlListener(audioUrls),
                createAudioFailureListener(audioUrls));
        else
            communicationChannel.requestAudioStream(videoIds[0], timeStamp, params, "Playback", "Push", createAudioUrlListener(audioUrls),
                createAudioFailureListener(audioUrls));
        return audioUrls[0];
    }

    private ResponseCallback createAudioUrlListener(final Command[] audioUrls) {
        return new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                Logger.debug(logTag, "Requested audio!");
                String audioVideoId = response.getOutputParams().get("VideoId");
                String path = "/" + getServerAlias();
                path+="/Audio/";
                path+=audioVideoId;

                String protocol = "http";

                // https only when there is a session and its server config says secure; with no
                // session the URL is plain http.
                if (session != null && session.isSecureConnection())
                {
                    protocol = "https";
                }

                try
                {
                    URL url = new URL(protocol.toLowerCase(), host, port, path);
                    Command c = new Command("Response", url.toString(), "");
                    audioUrls[0] = c;
                    Logger.debug(logTag, "Audio URL: " + audioUrls[0].getResult());
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Puts a Command built from the server's error code into the slot; a null failure response
     * leaves the slot unchanged.
     */
    private CommandCallback createAudioFailureListener(final Command[] audioUrls) {
        return new CommandCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response != null)
                {
                    audioUrls[0] = new Command(response.getErrorCode());
                }
                Logger.debug(logTag, "Failed to get audio!");
            }
        };
    }

    public Command sendCommandAndWait(String speakerId, String encoding, String sampleRate, String bitsPerSample, String channels)
    {
        // Pre-filled with an empty Command so the caller never gets null; a non-null response from
        // either callback replaces it.
        final Command[] result = new Command[1];
        result[0] = new Command();
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel != null)
        {
            channel.sendControlCommand(speakerId, encoding, sampleRate, bitsPerSample, channels,
                    new ResponseCallback()
                    {
                        @Override
                        public void onCommand(Command response)
                        {
                            if (response != null)
                            {
                                result[0] = response;
                            }
                        }
                    },
                    new CommandCallback()
                    {
                        @Override
                        public void onCommand(Command response)
                        {
                            if (response != null)
                            {
                                result[0] = response;
                            }
                        }
                    });
        }
        return result[0];
    }

    /**
     * Same flow as sendCommandAndWait, but through the channel's extended control command.
     */
    public Command sendSecondaryCommandAndWait(String speakerId, String encoding, String sampleRate, String bitsPerSample, String channels)
    {
        final Command[] result = new Command[1];
        result[0] = new Command();
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel != null)
        {
            channel.sendExtendedControlCommand(speakerId, encoding, sampleRate, bitsPerSample, channels,
                    new ResponseCallback()
                    {
                        @Override
                        public void onCommand(Command response)
                        {
                            if (response != null)
                            {
                                result[0] = response;
                            }
                        }
                    },
                    new CommandCallback()
                    {
                        @Override
                        public void onCommand(Command response)
                        {
                            if (response != null)
                            {
                                result[0] = response;
                            }
                        }
                    });
        }
        return result[0];
    }

    /**
     * Uses the comm channel without a null check, so it needs a connection. On success
     * fillVideoStreamProperties fills the returned map for a live, pushed stream and starts its
     * video channel, tagging the thread name with "DirectStreaming"; failure is only logged.
     */
    public HashMap<String, Object> startDirectStreaming(String cameraId)
    {
        final String[] videoId = {""};
        final HashMap<String, Object> result = new HashMap<String, Object>();
        communicationChannel.requestDirectStream(cameraId, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                videoId[0] = response.getOutputParams().get("VideoId");
                fillVideoStreamProperties(response, result, "Live", false, "DirectStreaming");
            }
        },
        new CommandCallback()
        {
            @Override
            public void onCommand(Command response) {
                if (response != null) {
                    Log.d(this.getClass().getSimpleName(), "Error while requesting Direct Streaming");
                }
            }
        });
        return result;
    }

    /**
     * Returns null without a channel, and needs a session for the native-streaming check. When the
     * session reports native-only streaming the map comes back holding only ErrorCode 2000 and no
     * request is sent; otherwise the callbacks fill the returned map.
     */
    public HashMap<String, Object> requestVideoStream(final String videoId, String frameRate, HashMap<String, String> cropInfo, final String streamDataType, final boolean pull, final String uuid)
    {
        if (communicationChannel == null)
        {
            return null;
        }
        final HashMap<String, Object> result = new HashMap<String, Object>();

        // Server supports native streaming only.
        if (getSession().supportsNativeStreaming())
        {
            result.put("ErrorCode", 2000);
            return result;
        }

        final String delivery;
        final String currentFrameRate;
        final String imageQuality;

        // Upload streams send no frame rate, quality or delivery mode. Other streams use the
        // caller's rate, or the stored rate as text: the default 8 is sent as "8.0" with quality
        // "73".
        if (!"Upload".equals(streamDataType))
        {
            // The delivery mode: "Pull" when pull is set, otherwise "Push".
            delivery = pull ? "Pull" : "Push";
            currentFrameRate = frameRate != null ? frameRate : Float.toString(this.frameRate);
            imageQuality = Integer.toString(this.imageQuality);
        }
        else
        {
            currentFrameRate = null;
            imageQuality = null;
            delivery = null;
        }
        
        Logger.debug(logTag, "Request "+(pull ? "pull" : "push")+" '"+streamDataType+"' video stream for '"+
                videoId+"' with image properties: "+cropInfo+" .");
        
        communicationChannel.requestVideoStream(videoId, currentFrameRate, imageQuality, cropInfo, streamDataType, delivery, 
                "Transcoded", new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                fillVideoStreamProperties(response, result, streamDataType, pull, uuid);
            }
        },     new CommandCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                fillVideoErrorProperties(response, result, videoId);
            }
        });
        return result;
    }

    /**
     * Any result other than "Error" counts as success. PTZ, Preset, Playback and Sequences become
     * Boolean.TRUE for "Yes", FALSE for any other value and stay null when absent, while a missing
     * ExportAvi or ExportJpeg defaults to TRUE. Upload streams only get VideoPushLocation; every
     * other type starts a video channel.
     */
    private void fillVideoStreamProperties(Command response, HashMap<String, Object> result, String streamDataType, boolean pull, String uuid)
    {
        if (response != null)
        {
            StringBuffer sb = new StringBuffer();
            HashMap<String, String> outputParams = response.getOutputParams();
            String videoId = outputParams.get("VideoId");
            String fwPtz = "PTZ";
            Object extPtz = outputParams.get(fwPtz);
            String fwPreset = "Preset";
            Object extPreset = outputParams.get(fwPreset);
            String fwPlayback = "Playback";
            Object extPlayback = outputParams.get(fwPlayback);
            String fwSequences = "Sequences";
            Object extSequence = outputParams.get(fwSequences);
            String sExportAvi = outputParams.get("ExportAvi");
            String sExportJpeg = outputParams.get("ExportJpeg");
            
            String streamType = outputParams.get("StreamType");
            
            String result2 = response.getResult();
            if (!"Error".equals(result2))
            {
                String protocol = "http";
                // Matches the audio URL rule: https only when a session exists and is secure.
                if (session != null && session.isSecureConnection())
                {
                    protocol = "https";
                }
                sb.append("Creating video channel for videoID: ").append(videoId).
                    append(", host: ").append(host).append(", port: ").
                    append(port).append(", over ").append(protocol).append('.');
                
                Logger.debug(logTag, sb.toString());
                
                result.put("VideoId", videoId);

                result.put("Protocol", protocol);
                
                result.put("SrcWidth", outputParams.get("SrcWidth"));
                result.put("SrcHeight", outputParams.get("SrcHeight"));
                
                result.put(fwPtz, extPtz != null ? Boolean.valueOf(extPtz.equals("Yes")) : extPtz);
                result.put(fwPreset, extPreset != null ? Boolean.valueOf(extPreset.equals("Yes")) : extPreset);
                result.put(fwPlayback, extPlayback != null ? Boolean.valueOf(extPlayback.equals("Yes")) : extPlayback);
                result.put(fwSequences, extSequence != null ? Boolean.valueOf(extSequence.equals("Yes")) : extSequence);

                result.put("ExportAvi", sExportAvi == null ? Boolean.TRUE : Boolean.valueOf(sExportAvi.equals("Yes")));
                result.put("ExportJpeg", sExportJpeg == null ? Boolean.TRUE : Boolean.valueOf(sExportJpeg.equals("Yes")));

                result.put("OriginalSize", outputParams.get("OriginalSize"));
                if ("Upload".equals(streamDataType))
                {
                    result.put("VideoPushLocation", outputParams.get("VideoPushLocation"));
                }
                else
                {
                    try
                    {
                        startVideoChannel(videoId, host, port, protocol, pull, uuid, streamType);
                    }
                    catch (IOException e)
                    {
                        Log.e(logTag, "Exception while creating video thread "+videoId+"!", e);
                    }
                }
            }
        }
    }

    /**
     * Acts only when the result is "Error" in any letter case, recording the same capability flags
     * as the success path plus the server's message and code under Error and ErrorCode.
     */
    private void fillVideoErrorProperties(Command response, HashMap<String, Object> result, String rVideoId)
    {
        if (response != null)
        {
            HashMap<String, String> outputParams = response.getOutputParams();
            
            String fwPtz = "PTZ";
            Object extPtz = outputParams.get(fwPtz);
            String fwPreset = "Preset";
            Object extPreset = outputParams.get(fwPreset);
            String fwPlayback = "Playback";
            Object extPlayback = outputParams.get(fwPlayback);
            String fwSequences = "Sequences";
            Object extSequence = outputParams.get(fwSequences);
            String sExportAvi = outputParams.get("ExportAvi");
            String sExportJpeg = outputParams.get("ExportJpeg");
            
            String result2 = response.getResult();
            if ("Error".equalsIgnoreCase(result2))
            {
                String mssg = response.getErrorString();
                int code =  response.getErrorCode();
                Log.e(logTag, "Error creating '"+rVideoId+"' video: "+mssg+"("+Integer.toString(code)+") !");
                
                result.put(fwPtz, extPtz != null ? Boolean.valueOf(extPtz.equals("Yes")) : extPtz);
                result.put(fwPreset, extPreset != null ? Boolean.valueOf(extPreset.equals("Yes")) : extPreset);
                result.put(fwPlayback, extPlayback != null ? Boolean.valueOf(extPlayback.equals("Yes")) : extPlayback);
                result.put(fwSequences, extSequence != null ? Boolean.valueOf(extSequence.equals("Yes")) : extSequence);

                result.put("ExportAvi", sExportAvi == null ? Boolean.TRUE : Boolean.valueOf(sExportAvi.equals("Yes")));
                result.put("ExportJpeg", sExportJpeg == null ? Boolean.TRUE : Boolean.valueOf(sExportJpeg.equals("Yes")));

                result.put("Error", mssg);
                result.put("ErrorCode", code);
            }
        }
    }

    /**
     * The size goes to requestVideoStream as DestWidth and DestHeight strings, for example 640 and
     * 480 become "640" and "480".
     */
    public HashMap<String, Object> requestScaledVideoStream(final String videoId, String frameRate, int dstWidth, int dstHeight, final String streamDataType, final boolean pull, final String uuid)
    {
        HashMap<String, String> cropInfo = new HashMap<String, String>();
        cropInfo.put("DestWidth", Integer.toString(dstWidth));
        cropInfo.put("DestHeight", Integer.toString(dstHeight));
        
        HashMap<String, Object> vProps = requestVideoStream(videoId, frameRate, cropInfo, streamDataType, pull, uuid);

        Logger.debug(logTag, "rSV, vProps: "+vProps);

        return vProps;
    }

    /**
     * Sent only when isVideoReady passes, and without callbacks, so nothing reports the outcome.
     */
    public void sendVideoRegion(String videoId, int xa, int ya, int xb, int yb, int willableCount, int realWidth)
    {
        if (isVideoReady(videoId))
        {
            communicationChannel.sendRegion(videoId, xa, ya, xb, yb, willableCount, realWidth,
                    null, null);
        }
    }
    
    /**
     * Unlike sendVideoRegion, this only needs a channel; it does not check that the video stream
     * is open.
     */
    public void sendCommand(String videoId, String cmd, String params)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return;
        }

        channel.sendCommand(videoId, cmd, params, null, null);
    }

    public void sendNumericValue(String videoId, double value)
    {
        if (isVideoReady(videoId))
        {
            communicationChannel.sendValue(videoId, value, null, null);
        }
    }

    public void sendParameter(String videoId, String paramName)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return;
        }

        channel.sendParameter(videoId, paramName, null, null);
    }

    /**
     * A PTZ gesture on the picture ("Swipe", "TapAndHold"): x and y in percent of the view from
     * its centre, duration in ms; hold marks a gesture that repeats until stopped.
     */
    public void sendPtzGesture(String gesture, String videoId, String cameraId, String x, String y, String duration, boolean hold)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return;
        }

        channel.sendPtzGesture(videoId, cameraId, gesture, x, y, duration, hold, null, null);
    }

    /**
     * The request goes out under sid; videoId is used only for the isVideoReady check. Returns
     * null without a channel, when the video is not open or when the callback has not run by the
     * time the request call returns.
     */
    public Command requestStreamSegment(String sid, String videoId, String dStart,
            String dEnd, String duration, String resolution, boolean pull)
    {
        if (communicationChannel == null)
        {
            return null;
        }
        
        final Command[] result = new Command[1];
        if (isVideoReady(videoId))
        {
            communicationChannel.requestSegment(sid, dStart, dEnd, duration, resolution, pull, new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = response;
                }
            }, null);
        }
        return result[0];
    }

    /**
     * Asks a pulled stream for its next frame, the same NextFrame step the playback controls send.
     */
    public void requestFrame(String videoId, int x, int y, int quality, boolean keyFrame)
    {
        sendCommand(videoId, "NextFrame", null);
    }

    public void sendSelection(String videoId, String selected)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return;
        }

        channel.sendSelection(videoId, selected, null, null);
    }

    /**
     * Returns the output parameter values without their keys, and null when there is no channel or
     * the video is not open.
     */
    public Collection<String> getVideoProperties(String videoId)
    {
        if (communicationChannel == null)
        {
            return null;
        }
        
        final Collection<String>[] param = new Collection[1];
        if (isVideoReady(videoId))
        {
            communicationChannel.requestVideoProperties(videoId, new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    param[0] = response.getOutputParams().values();
                }
            }, null);
        }
        return param[0];
    }

    /**
     * Delegates to the server connection, so it needs a completed connection.
     */
    public ErrorInfo createRecentHistory(String cameraId, long startTime, int count, ArrayList<RecentHistoryDialog.RecordHistoryItem> resultSet)
    {
        return serverConnection.getRecordingsBefore(cameraId, startTime, count, resultSet);
    }
    
    public ErrorInfo createHistoryRange(String cameraId, String investigationId, long startTime, long span,
            int count, ArrayList<RecentHistoryDialog.RecordHistoryItem> resultSet)
    {
        return serverConnection.getRecordingsAfter(cameraId, investigationId, startTime, span, 
                count, resultSet);
    }

    /**
     * Zero parts are sent as null, so only non-zero ones reach the server: days 0, hours 2,
     * minutes 30 gives (null, "2", "30"). useIncrement selects the mode "Live", otherwise
     * "Playback".
     */
    public void setPlaybackPosition(String videoId, int days, int hours, int minutes, boolean useIncrement)
    {
        if (communicationChannel == null)
        {
            return;
        }

        String mode = useIncrement ? "Live" : "Playback";
        communicationChannel.seekPlayback(videoId, 
                days == 0 ? null : Integer.toString(days), hours == 0 ? null : Integer.toString(hours), 
                minutes == 0 ? null : Integer.toString(minutes), 
                mode, 
                null, null);
    }

    /**
     * stopVideo, pauseVideo and resumeVideo all act only on a video that isVideoReady still lists
     * as open.
     */
    public void stopVideo(String videoId)
    {
        if (communicationChannel == null)
        {
            return;
        }
        
        if (isVideoReady(videoId))
        {
            communicationChannel.stopVideo(videoId, null, null);
        }
    }
    
    public void pauseVideo(String videoId)
    {
        if (communicationChannel == null)
        {
            return;
        }
        
        if (isVideoReady(videoId))
        {
            communicationChannel.pauseVideo(videoId, null, null);
        }
    }
    
    public void resumeVideo(String videoId)
    {
        if (communicationChannel == null)
        {
            return;
        }

        if (isVideoReady(videoId))
        {
            communicationChannel.resumeVideo(videoId, null, null);
        }
    }

    /**
     * For a registered stream it closes the server side only when bandwidth optimization is on,
     * stops the thread and drops the frame queue; for an unknown id it still asks the server to
     * close that stream. It is also called from a stream's own callback.
     */
    public void stopVideoChannel(String videoId)
    {
        if (videoId == null)
        {
            return;
        }

        CameraVideoStream channel = videoChannels.remove(videoId);
        if (channel != null)
        {
            if (communicationChannel != null && isBandwidthOptimization())
            {
                communicationChannel.closeVideoStream(videoId, null, null);
            }
            channel.stopStream();
            
            if (frameQueues.isEmpty() == false)
            {
                frameQueues.remove(videoId);
            }
        }
        else
        {
            CommunicationChannel current = MainApplication.communicationChannel;
            if (current != null)
            {
                current.closeVideoStream(videoId, null, null);
            }
        }
    }
    
    /**
     * Removes the streams and their queues from the maps on the caller's thread and stops the
     * threads on a new background thread; unlike stopVideoChannel it sends no close request to the
     * server.
     */
    public void stopVideoChannels(CameraVideoStream[] channelsArray)
    {
        if (channelsArray == null)
        {
            return;
        }
        
        final ArrayList<CameraVideoStream> channels = new ArrayList<CameraVideoStream>();
        
        for (CameraVideoStream v : channelsArray)
        {
            if (v == null)
            {
                continue;
            }
            
            CameraVideoStream targ = videoChannels.remove(v.getVideoId());
            if (targ != null)
            {
                channels.add(targ);
            }
            if (frameQueues.isEmpty() == false)
            {
                frameQueues.remove(v.getVideoId());
            }
        }
        
        Thread t = new Thread("Thread for stopping a video from canvas view")
        {
            @Override
            public void run()
            {
                if (channels.isEmpty() == false)
                {
                    for (CameraVideoStream it : channels)
                    {
                        it.stopStream();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * A null view id is sent as "", and the result stays null when the server returns no sub
     * items.
     */
    public ResultItem[] fetchCameras(String viewId)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return null;
        }
        
        final ResultItem[][] cameras = { null };
        channel.requestCameras(viewId == null ? "" : viewId, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                Vector<ResultItem> toArray = response.getSubItems();
                if (toArray != null && toArray.size() > 0)
                {
                    cameras[0] = new ResultItem[toArray.size()];
                    toArray.copyInto(cameras[0]);
                }
            }
        }, null);

        return cameras[0];
    }
    
    /**
     * Needs a session and a channel; it sends a request only while the session has no views. The
     * callback parses the reply, stores it (which rebuilds the camera list) and logs the view
     * statistics once a server hash exists.
     */
    private void loadViewHierarchy()
    {
        if (session.getViews() == null)
        {
            communicationChannel.requestViews(new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {               
                    HashMap<String, ArrayList<ItemGroup>> viewList = parseViewHierarchy(response);
                    session.setViews(viewList);
                    
                    if (serverHash != null)
                    {
                        logViewConfiguration(viewList);
                    }
                }
            }, null);
        }
    }
    
    /**
     * Upper-case hex SHA-256 of the server id, set at login; null for demo servers or before
     * login, and every analytics event that carries it is skipped while it is null.
     */
    private String serverHash;
    private FirebaseAnalytics analytics;

    /**
     * Only the children of the first command item are read; three fixed ids select the keys
     * ALLCAMERAS_ID, PRIVATE_VIEWS_ID and PUBLIC_VIEWS_ID, other children are ignored, and an
     * empty reply gives an empty map.
     */
    private HashMap<String, ArrayList<ItemGroup>> parseViewHierarchy(Command responseCommand)
    {
        HashMap<String, ArrayList<ItemGroup>> result = new HashMap<String, ArrayList<ItemGroup>>();

        List<ConfigItem> items = responseCommand.getCommandItems();

        if (items.size() > 0)
        {
           for (ConfigItem i : items.get(0).getChildren())
           {
               if(i.getUuid().toString().equalsIgnoreCase("1926418B-893E-4AD6-A258-FB4A9AB57453"))
               {
                   collectViews(i.getChildren(), result, "ALLCAMERAS_ID");
               }
               else if(i.getUuid().toString().equalsIgnoreCase("33E315DA-12B0-487C-988F-704FC9E09C70"))
               {
                   collectViews(i.getChildren(), result, "PRIVATE_VIEWS_ID");
               }
               else if(i.getUuid().toString().equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
               {
                   collectViews(i.getChildren(), result, "PUBLIC_VIEWS_ID");
               }
           }
        }
        return result;
    }

    /**
     * Folders recurse under the same key, and a View appends a new ItemGroup whose count is its
     * child count as text, then recurses. A Camera is attached to the last View added under the
     * key, so a camera must come after a View for that key; its Microphone and Speaker children
     * are registered in the session under the camera's id.
     */
    private void collectViews(List<ConfigItem> items, HashMap<String, ArrayList<ItemGroup>> result, String key)
    {
        for (ConfigItem i : items)
        {
            if(i.getName().equals("Folder"))
            {
                collectViews(i.getChildren(), result, key);
            }
            else if (i.getName().equals("View"))
            {
                if(result.get(key) == null)
                {
                    result.put(key, new ArrayList<ItemGroup>());
                }
                result.get(key).add(new ItemGroup("" + i.getUuid(), i.getType(), i.getName(), "" + i.getChildren().size()));
                if(i.getChildren().size() > 0)
                    collectViews(i.getChildren(), result, key);
            }
            else if (i.getName().equals("Camera"))
            {
               ResultItem cameraItem = new ResultItem("" + i.getUuid(), i.getType(), i.getName(), "" + i.getChildren().size());

                result.get(key).get(result.get(key).size() - 1).addChild(cameraItem);

               if(cameraItem.getCount() > 0)
               {
                   for (ConfigItem deitem : i.getChildren())
                   {
                       if (deitem.getName().equalsIgnoreCase("Microphone"))
                       {
                           session.addMicrophone(cameraItem.getItemId(), deitem);
                       }
                       else if (deitem.getName().equalsIgnoreCase("Speaker"))
                       {
                           session.addSpeaker(cameraItem.getItemId(), deitem);
                       }
                   }
               }
            }
        }
    }
    
    /**
     * getMicrophone and getSpeaker return null when there is no session or nothing was registered
     * for the camera.
     */
    public ConfigItem getMicrophone(String cameraId)
    {
        ConnectionSession current = this.session;
        if (current != null)
        {
            return current.getMicrophones().get(cameraId);
        }
        else
        {
            return null;
        }
    }

    public ConfigItem getSpeaker(String cameraId)
    {
        ConnectionSession current = this.session;
        if (current != null)
        {
            return current.getSpeakers().get(cameraId);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null without a channel; otherwise a map that the callback fills with the "Outputs"
     * and "Events" lists, so it is empty if no response has arrived. A null uuid is sent as "".
     */
    public HashMap<String, List<List<ListItem>>> getOutputsAndEvents(String uuid)
    {
        if (communicationChannel == null)
            return null;
        
        final HashMap<String, List<List<ListItem>>> result = new HashMap<String, List<List<ListItem>>>();
        communicationChannel.requestOutputsAndEvents(uuid == null ? "" : uuid, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response != null)
                {
                    result.put("Outputs", response.getOutputItems());
                    result.put("Events", response.getEventItems());
                }
            }
        }, null);
        return result;
    }

    /**
     * Servers without AllViewsAndCamerasEnabled are asked per view through fetchCameras. Otherwise
     * the answer comes from the cached hierarchy: one fixed id returns the whole camera list, and
     * any other id collects the children of the first matching view under each key. No match gives
     * an empty array.
     */
    public ResultItem[] getCamerasForView(String viewUUID) 
    {
        ResultItem[] foundItems = null;
        
        if (!(getSession() != null && getSession().supportsAllViewsAndCameras()))
        {
            foundItems = fetchCameras(viewUUID);
        }
        else
        {
            ArrayList<ResultItem> list = new ArrayList<ResultItem>();

            if ("BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5".equals(viewUUID)) // all cameras
            {
                list = getSession().getCameraList();
            }
            else
            {
                // get cameras for the selected view
                if (getCameraViews() != null)
                {
                    for (String key : getCameraViews().keySet())
                    {
                        for (ItemGroup group : getSession().getViews().get(key))
                        {
                            if(group.getItemId().toString().equals(viewUUID))
                            {
                                for (ResultItem groupItem : group.getChildren())
                                {
                                    list.add(groupItem);
                                }
                                // break leaves only the loop over one key's views, so the same
                                // view id under another key is collected as well.
                                break;
                            }
                        }
                    }
                }
            }
            foundItems = list.toArray(new ResultItem[list.size()]);
        }
        
        return foundItems;
    }

    public void setDownsamplingActiveSource(String videoId, String activeSource)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return;
        }

        // A null video id is sent as "".
        channel.setDownsamplingSource(videoId == null ? "": videoId, activeSource, null, null);
    }

    /**
     * False without a channel or a video id; otherwise the flag as the callbacks left it when the
     * request call returned, so a response that has not arrived yet also reads as false. A null
     * message is sent as "".
     */
    public boolean createBookmark(String videoId, String message)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return false;
        }
        
        if (videoId == null)
        {
            Log.w(logTag, "Bookmark will not be created, videoId is null.");
            return false;
        }
        
        final boolean[] result = new boolean[] { false };
        channel.createBookmark(videoId, message == null ? "" : message,
                new ResponseCallback()
                {
                    @Override
                    public void onCommand(Command response)
                    {
                        result[0] = true;
                    }
                }, new CommandCallback()
                        {
                            @Override
                            public void onCommand(Command response)
                            {
                                result[0] = false;
                            }
                        });
        return result[0];
    }

    /**
     * Returns null without a channel; otherwise the entries the callback parsed, or null if it has
     * not run.
     */
    public List<com.velvoza.mobile.network.Command.ExportSubItem> getPlaybackEntries(String uuid)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return null;
        }
                
        final List<com.velvoza.mobile.network.Command.ExportSubItem>[] result = new List[1];
        channel.requestPlaybackEntries(uuid,
                new ResponseCallback()
                {
                    @Override
                    public void onCommand(Command response)
                    {
                        result[0] = parsePlaybackEntries(response);
                    }
                }, null);
            return result[0];
      }

    /**
     * An error reply or a null one gives an empty list; each SDK sub item is copied field by field
     * into an app-side ExportSubItem, created through an outer Command instance because it is an
     * inner class.
     */
    private List<com.velvoza.mobile.network.Command.ExportSubItem> parsePlaybackEntries(Command responseCommand)
    {
        ArrayList<com.velvoza.mobile.network.Command.ExportSubItem> result = new ArrayList<com.velvoza.mobile.network.Command.ExportSubItem>();

        if (responseCommand == null || responseCommand.getResult().equalsIgnoreCase("Error"))
        {
            return result;
        }
        else
        {
            for (Command.ExportSubItem item : responseCommand.getExportSubItems())
            {
                result.add(new com.velvoza.mobile.network.Command().new ExportSubItem(
                        item.getId(), item.getName(), item.getCameraId(), item.getCameraName(), item.getType(),
                        item.getStartTime(), item.getEndTime(), item.getCreatedAt(), item.getModifiedAt(), item.getSize(),
                        item.getCreatedBy(), item.getThumbnailLink(), item.getState(), item.getPath()));
            }
        }
        return result;
    }
    
    /**
     * The Type property, compared without case, picks which id key holds the export's uuid and
     * sets PackageType to that key's name; an unknown type leaves only PackageSize. StatusProgress
     * and the four times must be numeric strings, since a missing one makes the parse throw.
     */
    private ArrayList<SearchResult> parseExports(Command responseCommand)
    {
        ArrayList<SearchResult> result = new ArrayList<SearchResult>();

        if (responseCommand == null || responseCommand.getResult().equalsIgnoreCase("Error"))
        {
            return result;
        }
        else
        {
            for (ConfigItem exported : responseCommand.getExports())
            {
                HashMap<String, String> mainIds = new HashMap<String, String>(3);
                
                String fileType = exported.getProperty("Type");
                if (fileType.compareToIgnoreCase("Db") == 0)
                {
                    mainIds.put("DbExportId", exported.getUuid().toString());
                    mainIds.put("PackageType", "DbExportId");
                }
                else if (fileType.compareToIgnoreCase("Avi") == 0)
                {
                    mainIds.put("AviExportId", exported.getUuid().toString());
                    mainIds.put("PackageType", "AviExportId");
                }
                else if (fileType.compareToIgnoreCase("Mkv") == 0)
                {
                    mainIds.put("MkvExportId", exported.getUuid().toString());
                    mainIds.put("PackageType", "MkvExportId");
                }
                else if (fileType.compareToIgnoreCase("Jpeg") == 0)
                {
                    mainIds.put("JpegExportId", exported.getUuid().toString());
                    mainIds.put("PackageType", "JpegExportId");
                }
                else if (fileType.compareToIgnoreCase("Png") == 0)
                {
                    mainIds.put("PngExportId", exported.getUuid().toString());
                    mainIds.put("PackageType", "PngExportId");
                }
                mainIds.put("PackageSize", exported.getProperty("Size"));
                
                SearchResult data = new SearchResult(exported.getUuid(), 
                        exported.getType(), 
                        exported.getProperty("CreatedBy"), 
                        exported.getProperty("State"), 
                        exported.getProperty("Status"),
                        Integer.parseInt(exported.getProperty("StatusProgress")), 
                        Long.parseLong(exported.getProperty("CreatedAt")), 
                        Long.parseLong(exported.getProperty("ModifiedAt")), 
                        Long.parseLong(exported.getProperty("StartTime")), 
                        Long.parseLong(exported.getProperty("EndTime")), 
                        mainIds,
                        exported.getChildren());
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Times go out as decimal strings of the given longs; the outcome arrives only through the
     * caller's callbacks.
     */
    public void startExport(String dbId, String videoId, long startTime, long endTime, ResponseCallback aDBCB, CommandCallback aDBFCB)
    {
        if (communicationChannel == null)
        {
            return;
        }
        
        String stime = Long.toString(startTime);
        String etime = Long.toString(endTime);
        
        communicationChannel.startExport(dbId, videoId, stime, etime, aDBCB, aDBFCB);
    }
    
    /**
     * Returns null without a channel or id; needs a session to choose between the investigations
     * request and the older exports request. The list is sorted newest end time first, so end
     * times 100, 300, 200 come back as 300, 200, 100.
     */
    public List<SearchResult> getExports(String uid, boolean imported)
    {
        if (communicationChannel == null || uid == null)
        {
            return null;
        }
        
        final List<SearchResult>[] result = new ArrayList[1];
                
        if (session.supportsInvestigations())
        {
            communicationChannel.requestInvestigations(uid, imported, new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = parseExportList(response);
                }
            }, null);
        }
        else
        {
            communicationChannel.requestExports(uid, new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = parseExports(response);
                }
            }, null);
        }
        
        if (result[0] != null)
        {
            // Newest end time first.
            Collections.sort(result[0], new Comparator<Object>()
            {
                @Override
                public int compare(Object f1, Object f2)
                {                
                    SearchResult e1 = (SearchResult) f1;
                    SearchResult e2 = (SearchResult) f2;
                    if (e1.getEndTime() > e2.getEndTime())
                    {
                        return -1;
                    }
                    else if (e1.getEndTime() < e2.getEndTime())
                    {
                        return 1;
                    }
                    else
                    {
                        return 0;
                    }
                }
            });
        }
        
        return result[0];
    }

    /**
     * Returns the first entry after that sort, meaning the one with the latest end time, or null
     * when there is none or no server connection.
     */
    public SearchResult getExport(String dbExportId, boolean imported)
    {
        if (serverConnection == null)
        {
            return null;
        }
        List<SearchResult> exports = getExports(dbExportId, imported);
        if (exports != null && exports.size() > 0)
        {
            return exports.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Only a failure callback is given, so the result stays null unless a failure is reported.
     * Investigations report the server's error code when it is positive and 9997 otherwise; the
     * older export path always reports 9997.
     */
    public ErrorInfo prepareExport(String dbId)
    {
        if (communicationChannel == null)
        {
            return null;
        }
        
        final ErrorInfo[] result = new ErrorInfo[] { null };
        if (session.supportsInvestigations())
        {
            communicationChannel.prepareInvestigation(dbId, null, new CommandCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    
                    if (response.getErrorCode() > 0)
                    {
                        result[0] = new ErrorInfo(response.getErrorCode());
                    }
                    else
                    {
                        result[0] = new ErrorInfo(9997);
                    }
                }
            });
        }
        else
        {
            communicationChannel.prepareExport(dbId, null, new CommandCallback()
                    {
                        @Override
                        public void onCommand(Command response)
                        {
                            result[0] = new ErrorInfo(9997);
                        }
                    });
        }
        return result[0];
    }

    /**
     * Returns ErrorInfo(9997) without a channel and null when no failure is reported; a failure
     * carries the server's positive code, or 9997 when it has none.
     */
    public ErrorInfo startExportDownload(String dbId, String filePos)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return new ErrorInfo(9997);
        }
        
        final ErrorInfo[] result = new ErrorInfo[1];
        channel.downloadExport(dbId, filePos, null, new CommandCallback()
                {
                    @Override
                    public void onCommand(Command response)
                    {
                        if (response != null)
                        {
                            if (response.getErrorCode() > 0)
                            {
                                result[0] = new ErrorInfo(response.getErrorCode());
                            }
                            else
                            {
                                result[0] = new ErrorInfo(9997);
                            }
                        }
                    }
                });
        return result[0];
    }

    /**
     * Needs an "OK" result in any letter case, otherwise returns an empty list. Only the export id
     * properties that are present are copied, and unlike parseExports no PackageType or
     * PackageSize is added.
     */
    private ArrayList<SearchResult> parseExportList(Command responseCommand)
    {
        ArrayList<SearchResult> result = new ArrayList<SearchResult>();
        
        if (responseCommand == null || !responseCommand.getResult().equalsIgnoreCase("OK"))
        {
            return result;
        }

        List<ConfigItem> items = responseCommand.getInvestigations();
        for (ConfigItem exportItem : items)
        {
            HashMap<String, String> mainIds = new HashMap<String, String>();
            if (exportItem.getProperty("DbExportId") != null)
            {
                mainIds.put("DbExportId", exportItem.getProperty("DbExportId"));
            }
            if (exportItem.getProperty("AviExportId") != null)
            {
                mainIds.put("AviExportId", exportItem.getProperty("AviExportId"));
            }
            if (exportItem.getProperty("MkvExportId") != null)
            {
                mainIds.put("MkvExportId", exportItem.getProperty("MkvExportId"));
            }
            if (exportItem.getProperty("JpegExportId") != null)
            {
                mainIds.put("JpegExportId", exportItem.getProperty("JpegExportId"));
            }
            if (exportItem.getProperty("PngExportId") != null)
            {
                mainIds.put("PngExportId", exportItem.getProperty("PngExportId"));
            }
            SearchResult data = new SearchResult(exportItem.getUuid(), 
                    exportItem.getType(), 
                    exportItem.getProperty("CreatedBy"), 
                    exportItem.getProperty("State"), 
                    exportItem.getProperty("Status"),
                    Integer.parseInt(exportItem.getProperty("StatusProgress")), 
                    Long.parseLong(exportItem.getProperty("CreatedAt")), 
                    Long.parseLong(exportItem.getProperty("ModifiedAt")), 
                    Long.parseLong(exportItem.getProperty("StartTime")), 
                    Long.parseLong(exportItem.getProperty("EndTime")), 
                    mainIds,
                    exportItem.getChildren());
            result.add(data);
        }
        return result;
    }
    
    /**
     * Returns null without a channel; otherwise the ExportId output parameter as the callback
     * stored it, with a null video id sent as "".
     */
    public String createExportId(String videoId, String desc, long startTime, long endTime)
    {
        if (communicationChannel == null)
        {
            return null;
        }
        
        String stime = Long.toString(startTime);
        String etime = Long.toString(endTime);
        
        final String[] result = new String[1];

        communicationChannel.createExport(videoId == null ? "" : videoId, desc, stime, etime,
                new ResponseCallback()
                {
                    @Override
                    public void onCommand(Command response)
                    {
                        
                        if (response != null)
                        {
                            result[0] = response.getOutputParams().get("ExportId");
                        }
                    }
                }, null);
        return result[0];
    }

    /**
     * Null without a channel, on a non-OK or failed reply, or when no reply has arrived; otherwise
     * the server's output parameters.
     */
    public HashMap<String, String> getServerProperties(String id)
    {
       CommunicationChannel channel = MainApplication.communicationChannel;
       if (channel == null)
        {
            return null;
        }
       
       final HashMap<String, String>[] result = new HashMap[1];
       channel.requestProperties(id, new ResponseCallback()
       {
           @Override
           public void onCommand(Command response)
           {
               if (response != null && response.getResult().equals("OK"))
               {
                   result[0] = response.getOutputParams();
               }
               else
               {
                   result[0] = null;
               }
           }
       }, new CommandCallback()
       {
           @Override
           public void onCommand(Command response)
           {
               result[0] = null;
           }
       });
       return result[0];
    }

    /**
     * Frames for a video without a queue are logged and dropped. A queue holding two frames is
     * cleared before the new one is added, so its size runs 0, 1, 2, then back to 1, and the
     * reader never lags more than two frames behind.
     */
    public void enqueueFrame(String videoId, FrameMessage2 frame)
    {
    	Logger.debug(logTag, "Send frame for video " + videoId + "to the Queue.");
        
    	if (frameQueues.isEmpty() == true)
    	{
    		return;
    	}
    	
    	Queue<FrameMessage2> frameQueue = frameQueues.get(videoId);
    	if (frameQueue == null)
    	{
    		Log.w(logTag, "Queue for videoId [" + videoId + "] not found!");
    		return;
    	}

        // Drop stale frames so the latest one is shown with a smaller delay.
        if (frameQueue.size() >= 2)
        {
            frameQueue.clear();
        }
        
        frameQueue.add(frame);
    }

    /**
     * Does nothing when push is unavailable in this build or there is no server connection. The
     * device token is registered with the connected server using the flag bits below; then the
     * relay registration runs once per server, and config flag 2 records that it succeeded.
     */
    public void updatePushSettings(String deviceToken, ServerInfo cfg)
    {                 
        if (isPushUnavailable() == true)
        {
            return;
        }
        
        if (serverConnection == null)
        {                   
            return;
        }

        // Registration flags sent with the device token.
        int flags = 0;
        if (cfg.isPushRegistrationEnabled())
        {
            flags = 1;
        }
        if (!cfg.hasFlag(4))
        {
            flags = flags | 2;
        }
        if (cfg.hasFlag(8))
        {
        	flags = flags | 4;
        }
        if (!cfg.hasFlag(32))
        {
            flags = flags | 8;
        }
            
        if (deviceToken != null)
        {
            serverConnection.registerForPush2(true, deviceToken, flags);
        }
        
        if (cfg.hasFlag(2) == false)
        {
            if (cfg.isPushRegistrationEnabled() == true && isPushEnabled() == true)
            {
               ServerStore store = new ServerStore(this);
               ServerInfo si = store.findServer(cfg.getId());
               int errCode = this.registerPushDevice(deviceToken, si.getServerId(), true);
               if (errCode == 0)
               {
                  if (si != null)
                  {
                      si.setFlag(2, true);
                      store.updateServer(si);
                  }
                   
                  store.close();
               }
            }
        }
    }

     /**
      * Returns 9997 when push is unavailable or the gateway URL is malformed. The gateway URL
      * comes from the PushGatewayUrl preference, falling back to the push_gateway_url resource;
      * requests go to /api/v1/register/, tagged with the app version, and return the connection's
      * result code.
      */
     public int registerPushDevice(String deviceToken, String serverId,
            boolean register)
    {
        if (isPushUnavailable() == true)
        {
            return 9997;
        }

        ServerConnection s;
        try
        {
            s = new ServerConnection(this, new URL(getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).getString("PushGatewayUrl", getString(R.string.push_gateway_url))), null, "/api/v1/register/", null);
            s.configureChannel("MobileClientVersion",getResources().getString(R.string.app_version));
            s.configureChannel("MobileClientAppId", "YOUR_APP_ID");
            return s.registerForPushOnS(register, deviceToken, serverId);
        }
        catch (MalformedURLException e)
        {
            Logger.debug(logTag, "Error connecting OnS!\n"+e.getMessage());
        }
        
        return 9997;
    }

    /**
     * Reads the UUID onCreate saved; null only if that never happened.
     */
    public String getAppUuid()
    {
        final SharedPreferences sp = MainApplication.this.getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        return sp.getString("PushNotifications_APPUUID", null);
    }
    
    /**
     * Turns each push request from the server into a notification tagged with the connected
     * server's id; with no session the request is dropped, and plain results are ignored.
     */
    public ResultCallback createPushListener()
    {
        ResultCallback callback = new ResultCallback()
        {
            @Override
            public void onResult(Command command)
            {
                return;
            }
            
            @Override
            public void onRequest(String eventId, String title, List<String> args, String sourceType)
            {
                ConnectionSession tmpSession = getSession();
                if (tmpSession == null)
                {                       
                    return;
                }
                
                MilestonePushMessage message = new MilestonePushMessage();
                message.setServerId(tmpSession.getConfig().getServerId());
                message.setEventId(eventId);
                message.setTitleLocKey(title);
                message.setSourceType(sourceType);
                // Title arguments are set only when there are any, so an empty list leaves the
                // message's default.
                if (args.size() > 0)
                {
                    message.setTitleLocArgs(args.toArray(new String[args.size()]));
                }
                NotificationSender.getInstance().sendNotification(message, getApplicationContext());
            }
        };
        
        return callback;
    }
    
	/**
	 * Synchronized with disconnect so only one of them runs at a time. It polls every 50 ms until
	 * the attempt has a response or stops, and returns null on success or the ErrorInfo that ended
	 * the login.
	 */
	public synchronized ErrorInfo connectToServer(final ServerInfo cfg) throws InterruptedException, MalformedURLException
    {
        LoginAttempt attempt = new LoginAttempt(this, cfg);
        while (attempt.getResponse() == null && attempt.isRunning())
        {
            Thread.sleep(50);
        }
        loginResult = attempt.getLastError();

        LoginAttempt.LoginResponse loginResponse = attempt.getResponse();

        // No response at all: if the address book is enabled and the server id is known, the
        // lookup's addresses are saved and the connection retried by recursion; a lookup error
        // returns the login error code 2 as is and otherwise wraps the lookup's code and alive
        // flag in ErrorInfo(3).
        if (loginResponse == null)
        {
            // Ask the address book service if we need to try an external address.
            if (cfg.isAddressBookEnabled() && !cfg.getServerId().equals(""))
            {
                AddressBookResult addrResult = AddressBookService.lookup(getAppUuid(), cfg);
                if (addrResult != null)
                {
                    if (addrResult.getError() == null)
                    {
                        ServerStore store = new ServerStore(MainApplication.this);
                        cfg.setAddresses(ServerInfo.parseAddresses(addrResult.getAddresses()));
                        store.updateServer(cfg);
                        store.close();
                        return connectToServer(cfg);
                    }
                    else
                    {
                        if (loginResult != null && loginResult.getErrorCode() == 2)
                        {
                            return loginResult;
                        }
                        
                        Logger.debug("AddressBookService", "Error code: "+Integer.toString(addrResult.getErrorCode()));
                        loginResult = new ErrorInfo(3);
                        HashMap<String, String> data = new HashMap<String, String>(2);
                        data.put("ErrorCode", Integer.toString(addrResult.getErrorCode()));
                        data.put("IsAlive", addrResult.isAlive() ? "Yes" : "No");
                        loginResult.setDetails(data);
                        return loginResult;
                    }
                }
                else if (loginResult != null)
                {
                    return loginResult;
                }
                else
                {
                    return new ErrorInfo(1);
                }
            }
            else
            {
                return loginResult != null ? loginResult : new ErrorInfo(1);
            }
        }
        else
        {
            // The login error codes 1012, 1011 and 1014 all end the attempt with ErrorInfo(12)
            // before any state changes.
            if (loginResponse.getLoginCommand().getErrorCode() == 1012
                    || loginResponse.getLoginCommand().getErrorCode() == 1011
                    || loginResponse.getLoginCommand().getErrorCode() == 1014)
            {
                return new ErrorInfo(12);
            }
            
            cfg.setConnectionInfo(loginResponse.getConnectionInfo());
            host = cfg.getHost();
            port = cfg.getPort();

            // update server guid if unknown, and keep it: a push names its server by the guid
            if (cfg.getServerId() != null && cfg.getServerId().isEmpty())
            {
                cfg.setServerId(attempt.getServerId());
                ServerStore store = new ServerStore(MainApplication.this);
                store.updateServer(cfg);
                store.close();
            }
            
            // close existing connections
            if (communicationChannel != null && serverConnection != null)
            {
                communicationChannel.close();
                serverConnection.closeConnection();
            }

            communicationChannel = loginResponse.getChannel();
            serverConnection = loginResponse.getServerConnection();   
            
            // Reconnecting is turned off before the login response is processed.
            communicationChannel.setReconnectEnabled(false);
            Command loginCommand = loginResponse.getLoginCommand();

            // A null result means the channel accepted the login; only then are compatibility
            // checked, the server connection told and a new session made.
            loginResult = communicationChannel.processLoginResponse(loginCommand);

            if (loginResult == null)
            {
                boolean nonCompatible = false;
                String productCode = loginCommand.getOutputParams().get("ServerProductCode");
                // Product code "2", or a Server extra parameter containing either of two server
                // names, marks the server as needing the other client; ErrorInfo(14) is returned
                // and no session is created.
                if (productCode != null && productCode.equalsIgnoreCase("2"))
                {
                    nonCompatible = true;
                }
                else
                {
                    Map<String, String> extraParams = loginCommand.getExtraParams();
                    if (extraParams.containsKey("Server") && (extraParams.get("Server").contains("Arcus") || extraParams.get("Server").contains("Husky")))
                    {
                        nonCompatible = true;
                    }                     
                }
                
                if (nonCompatible)
                {
                    return new ErrorInfo(14, "LTSB Client required to connect to this server");
                }                    
                                
                // The SDK command is copied field by field into the app's own Command type before
                // handleResponse; only name, type, result and output parameters are carried over.
                com.velvoza.mobile.network.Command copy = new com.velvoza.mobile.network.Command();
                copy.setName(loginCommand.getName());
                copy.setType(loginCommand.getType());
                copy.setResult(loginCommand.getResult());
                HashMap<String, String> pars = loginCommand.getOutputParams();
                if (pars != null && pars.size() > 0)
                {
                    for (Map.Entry<String, String> entry : pars.entrySet())
                    {
                        copy.addOutputParam(entry.getKey(), entry.getValue());
                    }
                }
                serverConnection.handleResponse(copy, null, null);
                session = new ConnectionSession(cfg);
            }

            return loginResult;
        }
    }
    
    /**
     * Connects first when there is no channel, which needs host and port from an earlier
     * connection. Returns loginResult as the callbacks left it: null means success, and a stale
     * error cannot leak because it is cleared just before the login call.
     */
    public ErrorInfo loginWithCredentials(final ServerInfo cfg) throws InterruptedException, MalformedURLException
    {
        if (communicationChannel == null)
        {
            if (host == null || port == 0)
            {
                return new ErrorInfo(4, "You must first specify host and port!");
            }
            
            ErrorInfo errInfo = connectToServer(cfg);
            if (errInfo != null)
            {
                return errInfo;
            }
        }
        
        loginResult = null;
        
        communicationChannel.login(cfg.getUsername(), cfg.getPassword(), new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                onLoginSuccess(response, cfg);
            }
            
        }, new CommandCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                handleLoginError(response);
            }
        });
        
        return loginResult;
    }
    
    /**
     * Clears any earlier error, stores the server's properties in the session (creating it if
     * needed), hands a copy of the reply to the server connection, then computes the server hash
     * and logs the analytics events.
     */
    private void onLoginSuccess(Command responseCommand, ServerInfo cfg)
    {
    	if (loginResult != null)
    	{
    		loginResult = null;
    	}
    	
            HashMap<String, String> properties = responseCommand.getOutputParams();
            if (properties != null && properties.size() > 0)
            {
                if (session == null)
                {
                    session = new ConnectionSession(cfg);
                }
                session.setProperties(properties);
            }
            
            com.velvoza.mobile.network.Command copy = new com.velvoza.mobile.network.Command();
            copy.setName(responseCommand.getName());
            copy.setType(responseCommand.getType());
            copy.setResult(responseCommand.getResult());
            HashMap<String, String> pars = responseCommand.getOutputParams();
            if (pars != null && pars.size() > 0)
            {
                for (Map.Entry<String, String> entry : pars.entrySet())
                {
                    copy.addOutputParam(entry.getKey(), entry.getValue());
                }
            }
            serverConnection.handleResponse(copy, null, null);
            
            // The sha256 of the server guid is used as the server hash.
            if (!cfg.isDemoServer())
            {
            	updateServerHash(cfg.getServerId());
            }
            else
            {
            	serverHash = null;
            }
            
            // Once the hash of the server is obtained, send the "ServerConnected" event.
            if (serverHash != null)
            {
            	logServerConnected();
            	logServerFeatures(session);	
            }
    }
    
    /**
     * Hashes the server id's bytes in the platform default charset; if SHA-256 is unavailable the
     * hash is cleared, which stops server analytics.
     */
    private void updateServerHash(String serverGuid)
    {
    	MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(serverGuid.getBytes());
			String hashCode = toHex(hash);
			Logger.debug("Firebase\u00a0Analitycs", hashCode);
			serverHash = hashCode;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			serverHash = null;
		}
    }
    
    /**
     * BigInteger with signum 1 treats the bytes as positive, and the width of two characters per
     * byte keeps leading zeros: {0x0A, 0xFF} is 2815, printed with "%04X" as "0AFF".
     */
    static String toHex(byte[] bytes) 
    {
		BigInteger bi = new BigInteger(1, bytes);
	    return String.format("%0" + (bytes.length << 1) + "X", bi);
	}
    
    /**
     * A null response gives ErrorInfo(1) with a fixed message. For an "Error" result, code 15 or
     * that credentials message gives 9, 34 gives 10 with the second-step provider or "", 35 gives
     * 11, 25 gives 13, and any other code gives 1 with the server's text. Other results leave
     * loginResult unchanged.
     */
    private void handleLoginError(Command response)
    {
        if (response == null)
        {
            loginResult = new ErrorInfo(1, "Problem while logging to the server!");
            return;
        }
            
        if ("Error".equals(response.getResult()))
        {
            if (response.getErrorCode() == 15
             || "Incorrect username/password".equals(response.getErrorString()))
            {
                loginResult = new ErrorInfo(9);
            }
            else if (response.getErrorCode() == 34)
            {
                if (response.getOutputParams().containsKey("SecondStepAuthenticationProvider"))
                {
                    loginResult = new ErrorInfo(10, response.getOutputParams().get("SecondStepAuthenticationProvider"));
                }
                else
                {
                    loginResult = new ErrorInfo(10, "");
                }
            }
            else if (response.getErrorCode() == 35)
            {
                loginResult = new ErrorInfo(11);
            }
            else if (response.getErrorCode() == 25)
            {
                loginResult = new ErrorInfo(13);
            }
            else
            {
                String message = "Server responded with: " + 
                        response.getErrorString() + "(" + Integer.toString(response.getErrorCode()) + ").";
                loginResult = new ErrorInfo(1, message);
            }
        }
    }

    /**
     * Null without a channel or reply; a failure without a response becomes Command(-1) so the
     * caller can tell it from a missing reply.
     */
    public Command fetchServerInfo()
    {
        final Command[] result = new Command[1];
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel != null)
        {
            channel.requestServerInfo(new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = response;
                }
            }, new CommandCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    if (response != null)
                    {
                        result[0] = response;
                    }
                    else
                    {
                        result[0] = new Command(-1);
                    }
                }
            });
        }
        return result[0];
    }

    /**
     * Asks the server to send a new second-step code. Returns its answer, Command(-1) when the
     * failure carries none, and null when there is no channel.
     */
    public Command requestSecondStepPin()
    {
        final Command[] result = new Command[1];
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel != null)
        {
            channel.requestSecondStepPin(new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = response;
                }
            }, new CommandCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = response != null ? response : new Command(-1);
                }
            });
        }
        return result[0];
    }

    /**
     * Sends the second-step code the user typed. Returns null when the server accepts it, the
     * server's error otherwise, and ErrorInfo(37) when there is no channel or no answer.
     */
    public ErrorInfo verifySecondStepPin(String pin, ServerInfo server)
    {
        final ErrorInfo[] result = new ErrorInfo[] { new ErrorInfo(37) };
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel != null)
        {
            channel.verifySecondStepPin(pin, new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = null;
                }
            }, new CommandCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = response == null ? new ErrorInfo(37) : new ErrorInfo(response.getErrorCode(), response.getErrorString());
                }
            });
        }
        return result[0];
    }

    /**
     * ErrorInfo(-1) without a channel or reply, the server's code for an error, and null after the
     * properties are stored in the session, which is created from config if there is none yet.
     */
    public ErrorInfo loadServerConfiguration(String id, ServerInfo config)
    {               
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return new ErrorInfo(-1);
        }
        
        final Command[] result = new Command[1];
        channel.requestServerConfiguration(id,
                new ResponseCallback()
                {
                    @Override
                    public void onCommand(Command response)
                    {
                        result[0] = response;
                    }
                }, null);
        if (result[0] == null)
        {
            return new ErrorInfo(-1);
        }
        else
        {
            if ("Error".equals(result[0].getResult()))
            {
                return new ErrorInfo(result[0].getErrorCode());
            }
            else
            {
                HashMap<String, String> properties = result[0].getOutputParams();
                if (properties != null && properties.size() > 0)
                {
                    if (session == null)
                    {
                        session = new ConnectionSession(config);
                    }
                    session.setProperties(properties);
                }
                return null;
            }
        }
    }

    /** The id the server gave this login (part of stream paths); null without a channel. */
    public String getConnectionId()
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        return channel != null ? channel.getConnectionId() : null;
    }

    /**
     * The channel's trust manager, or null without a channel; clearCachedFiles passes it to the
     * logo downloads.
     */
    public X509TrustManager getTrustManager() 
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel != null)
        {
            return channel.getTrustManager();
        }

        return null;
    }

    /**
     * Reads the field once so a disconnect in between cannot cause a null dereference.
     */
    public boolean isChannelConnected()
    {
        ServerConnection connection = serverConnection;
        return connection != null && connection.isConnected();
    }

    /** Without any network a lost connection can't be checked again. */
    public boolean isOfflineMode()
    {
        return !com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver.isNetworkAvailable(this);
    }

    /**
     * The close calls happen only when both objects exist, but all three fields are always
     * cleared, so methods that check for a channel return early afterwards.
     */
    public synchronized void disconnect()
    {
        if (serverConnection != null && communicationChannel != null)
        {
            communicationChannel.close(); // Notify session and terminate thread.
            serverConnection.closeConnection(); // Close connection.
        }

        communicationChannel = null;
        serverConnection = null;
        session = null;
    }
    
    /**
     * For each registered stream, asks the server to close it when a channel exists and stops its
     * thread.
     */
    public void stopAllVideoChannels()
    {
        Enumeration<CameraVideoStream> videoThreads = videoChannels.elements();
        while (videoThreads.hasMoreElements())
        {
            CameraVideoStream id = videoThreads.nextElement();
            CommunicationChannel channel = MainApplication.communicationChannel;
            if (channel != null)
            {
                channel.closeVideoStream(id.getVideoId(), null, null);
            }
        
            id.stopStream();
        }
    }

    /**
     * Needs external storage mounted, read-only included, and reads <external
     * cache>/thumbnails/<cameraId>.jpg. A missing or unreadable file gives null, and running out
     * of memory while decoding is logged and also gives null.
     */
    public Bitmap loadThumbnail(String cameraId)
    {
        String ext = Environment.getExternalStorageState();
        
        if (!Environment.MEDIA_MOUNTED.equals(ext) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(ext))
        {
            Log.e(logTag, "Cannot read tumbnails. Data Storage is not available!");
            return null;
        }

        Bitmap thumbnailImage = null;
        File nextFile = null;
        
        File parent = getExternalCacheDir();
        nextFile = new File(parent.getPath() + thumbnailDir + cameraId + ".jpg");
        
        if (!nextFile.exists() || !nextFile.canRead())
        {
            return null;
        }
        
        try
        {
            thumbnailImage = BitmapFactory.decodeStream(new FileInputStream(nextFile));
        }
        catch (FileNotFoundException e)
        {
            Log.e(logTag, "Unable to load camera thumbnail!", e);
        }
        catch (java.lang.OutOfMemoryError e)
        {
            Log.e(logTag, "Unable to load camera thumbnail!", e);
        }
        
        return thumbnailImage;
    }

    public void setCameras(ResultItem[] cameras)
    {
        this.cameras = cameras;
    }

    public ResultItem[] getCameras()
    {
        return cameras;
    }

    /**
     * Null for no list or an index past the end; the index must not be negative.
     */
    public ResultItem getCameraAt(int index)
    {
        ResultItem result = null;
        if (cameras != null && index < cameras.length)
        {
            result = cameras[index];
        }
        return result;
    }

    /**
     * Null for a null id or a stream that is not registered.
     */
    public CameraVideoStream getVideoChannel(String videoId)
    {
        if (videoId != null)
        {
            return videoChannels.get(videoId);
        }

        return null;
    }

     public void setFrameRate(float frameRate)
    {
        this.frameRate = frameRate;
    }

    public float getFrameRate()
    {
        return frameRate;
    }

    public void setBandwidthOptimization(boolean bandwidthOptimization)
    {
        this.bandwidthOptimization = bandwidthOptimization;
    }

    public boolean isBandwidthOptimization()
    {
        return bandwidthOptimization;
    }

    public void setAutoScaling(boolean autoScaling)
    {
        this.autoScaling = autoScaling;
    }

    public boolean isAutoScaling()
    {
        return autoScaling;
    }

    /**
     * No setting asks for pulled (TCP) video in this version: streams are pushed.
     */
    public boolean isTcpEnabled()
    {
        return false;
    }

    /**
     * Applies the saved settings to the fields. The FPS text is stripped of non-digits before
     * parsing, so "15 fps" becomes 15. BandwidthOptimization is stored inverted. The PTZ mode is
     * the saved text's position in the PTZSettings array, and max turns a missing value's -1 into
     * 0.
     */
    public void loadPreferences(SharedPreferences prefs)
    {
        setFrameRate(Float.parseFloat(prefs.getString(
                "FPS", "8").replaceAll("\\D+", "")));
        setBandwidthOptimization(!prefs.getBoolean(
                "BandwidthOptimization", true));
        
        setKeepAlive(prefs.getBoolean("KeepAlive", false));
        setPlaybackAutoHide(prefs.getBoolean("Playback_AutoHide", false));
        setLanguage(prefs.getString("Language", "auto"));
        setHideDemoServer(prefs.getBoolean("HideDemoServer", false));        
        setDownsamplingActive(prefs.getBoolean("UserInitiatedDownsampling", false));
        setDebugEnabled(prefs.getBoolean("UseSegmentation", false));

        pushNotifications = prefs.getBoolean("PushNotifications", true);  

        hideBanner = prefs.getBoolean("HideBanner", false);
		setPtzControlMode(Math.max(0, Arrays.asList(getResources().getStringArray(R.array.PTZSettings)).indexOf(prefs.getString("PTZControlMode", ""))));

		setAnalyticsMode(prefs.getInt("AnalyticsMode", -2));
		
		// History is read from SearchHistoryItem0 upward and stops at the first missing or empty
		// key, so a gap hides the entries after it.
		searchHistory = new ArrayList<String>();
		
		for (int i = 0; i < MAX_HISTORY_ITEM_COUNT; i ++)
        {
        	String next = prefs.getString(SEARCH_HISTORY_KEY + i, null);
        	if (next == null || next.length() == 0)
        	{
        		break;
        	}
        	searchHistory.add(next);
        }       
    }
    
    public void setDebugEnabled(boolean enabled)
    {
        
    }
    
    public boolean isDebugBuild()
    {
        return false;
    }
    
    /**
     * Builds a context with an English configuration, so the string comes from the English
     * resources whatever locale the app uses; API 24 and later set it as a LocaleList.
     */
    public String getLocalizedString(int resId)
    {
    	Configuration conf = new Configuration(appContext.getResources().getConfiguration());
        Locale lang = new Locale("en");
        Context context = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            conf.setLocales(new LocaleList(lang));
            context = appContext.createConfigurationContext(conf);
        }
        else
        {
            conf.setLocale(lang);
            context = appContext.createConfigurationContext(conf);
        }
        String s = context.getString(resId);
    	return s;
    }

    public void setPtzControlMode(int mode)
    {
        this.ptzControlMode = mode;
    }
    
    private int ptzControlMode = 0;
    
    public int getPtzControlMode()
    {
        return this.ptzControlMode;
    }

    /**
     * With a session whose PtzGestures property is missing or "No", buttons are forced; otherwise,
     * or with no session, the user's saved mode is returned.
     */
    public int getPtzControlType()
    {
        if (this.session != null
                && (this.session.getProperties().get("PtzGestures") == null
                        || this.session.getProperties().get("PtzGestures").equals("No")))
        {                    
            return PtzControlMode.BUTTONS.ordinal();
        }
        else
        {
            return getPtzControlMode();
        }
    }
    
	/**
	 * commit writes synchronously, so updateAnalyticsTracking, which reads the preference, sees
	 * the new value right away.
	 */
	public void setAnalyticsMode(int mode)
    {        
        this.analyticsMode = mode;
        
        final SharedPreferences sp = MainApplication.this.getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        sp.edit().putInt("AnalyticsMode", mode).commit();
    }
    
    public int getAnalyticsMode()
    {
        return analyticsMode;
    }

	public String getPrivacyLink()
    {
        return getString(R.string.privacy_link);
    }

	public String getPrivacyLinkHtml()
    {
        // Builds an anchor whose target is the privacy link and whose text is a space followed by
        // the read_more string.
        return "<a href=\"" + getPrivacyLink() + "\">" + " " + getString(R.string.read_more) + "</a>"; 
    }

    public boolean isStandardBuild()
    {
        return standardBuild && !getResources().getBoolean(R.bool.oem_enabled);
    }

    // Emulators report "Android" as the network operator name.
    public boolean isEmulator()
    {
        // A null TelephonyManager, as on devices without telephony, counts as no emulator.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && "Android".equals(telephonyManager.getNetworkOperatorName());
    }

    /**
     * Collection is on only when the saved mode is 1, the build is standard and the device is not
     * an emulator; every other case turns it off explicitly.
     */
    public void updateAnalyticsTracking()
    {
        if (getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).getInt("AnalyticsMode", -2) == 1 && isStandardBuild())
        {
            if (!isEmulator())
            {
                Logger.debug("Firebase Analytics", "Tracking...");
                analytics.setAnalyticsCollectionEnabled(true);
            }
            else
            {
                Logger.debug("Firebase Analytics", "Blocked in debug/sim");
                analytics.setAnalyticsCollectionEnabled(false);
            }
        }
        else
        {
            Logger.debug("Firebase Analytics", "NOT Tracking...");
            analytics.setAnalyticsCollectionEnabled(false);
        }
    }

    /**
     * Needs a session for the secure flag; the event is sent only when a server hash exists.
     */
    public void logServerConnected()
    {
        String connection = "HTTP";
        if (getSession().isSecureConnection())
        {
            connection = "HTTPS";
        }
        Logger.debug("Firebase Analytics", "Server connected: " + connection);
        if (serverHash != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("Connection", connection);
            bundle.putString("ServerId", serverHash);
            analytics.logEvent("ServerConnected", bundle);
        }
    }

    /**
     * Copies the listed server properties into the event under shorter names. AudioOut becomes
     * "Yes" if either outgoing or push-to-talk audio is "Yes", DirectStreaming if live or playback
     * direct streaming is "Yes", and AudioIn is always "No".
     */
    public void logServerFeatures(ConnectionSession connectionSession)
    {
        Logger.debug("Firebase Analytics", "Server features: " + connectionSession.getProperties());
        Bundle bundle = new Bundle();
        bundle.putString("ServerId", serverHash);
        String audioOut = "No";
        String directStreaming = "No";
        for (Map.Entry<String, String> entry : connectionSession.getProperties().entrySet())
        {
            if (entry.getKey().equals("ServerDescription"))
            {
                bundle.putString("Description", entry.getValue());
            }
            else if (entry.getKey().equals("SupportsAlarms"))
            {
                bundle.putString("Alarms", entry.getValue());
            }
            else if (entry.getKey().equals("Exports"))
            {
                bundle.putString("Exports", entry.getValue());
            }
            else if (entry.getKey().equals("Investigations"))
            {
                bundle.putString("Investigations", entry.getValue());
            }
            else if (entry.getKey().equals("OutputsAndEvents"))
            {
                bundle.putString("Outputs", entry.getValue());
            }
            else if (entry.getKey().equals("SupportsAccessControl"))
            {
                bundle.putString("AccessControl", entry.getValue());
            }
            else if (entry.getKey().equals("VideoPush"))
            {
                bundle.putString("VideoPush", entry.getValue());
            }
            else if (entry.getKey().equals("VideoPushLocation"))
            {
                bundle.putString("VideoPushLocation", entry.getValue());
            }
            else if (entry.getKey().equals("VideoPushAudio"))
            {
                bundle.putString("VideoPushAudio", entry.getValue());
            }
            else if (entry.getKey().equals("SupportsOutgoingPTTAudio") && entry.getValue().equals("Yes"))
            {
                audioOut = entry.getValue();
            }
            else if (entry.getKey().equals("SupportsOutgoingAudio") && entry.getValue().equals("Yes"))
            {
                audioOut = entry.getValue();
            }
            else if (entry.getKey().equals("DirectStreamingPlayback") && entry.getValue().equals("Yes"))
            {
                directStreaming = entry.getValue();
            }
            else if (entry.getKey().equals("DirectStreamingLive") && entry.getValue().equals("Yes"))
            {
                directStreaming = entry.getValue();
            }
        }
        bundle.putString("AudioOut", audioOut);
        bundle.putString("AudioIn", "No");
        bundle.putString("DirectStreaming", directStreaming);
        analytics.logEvent("ServerFeatures", bundle);
    }

    public void logServersLoaded(int count)
    {
        Logger.debug("Firebase Analytics", "Servers loaded: " + count);
        Bundle bundle = new Bundle();
        bundle.putInt("Count", count);
        analytics.logEvent("ServersLoaded", bundle);
    }

    /**
     * Counts all views and takes the largest view size, except for the all-cameras key. Its views
     * count toward the maximum only when it is the only key, and then each one overwrites the
     * value, so a lone all-cameras view of 12 cameras reports 12.
     */
    public void logViewConfiguration(HashMap<String, ArrayList<ItemGroup>> views)
    {
        int totalViews = 0;
        int maxCamerasPerView = 0;
        for (String key : views.keySet())
        {
            for (ItemGroup view : views.get(key))
            {
                totalViews++;
                int size = view.getChildren().size();
                if (!key.equalsIgnoreCase("ALLCAMERAS_ID") ? size > maxCamerasPerView : views.keySet().size() == 1)
                {
                    maxCamerasPerView = size;
                }
            }
        }
        Logger.debug("Firebase Analytics", "Total views:" + totalViews);
        // Reads the session's camera list, so it needs a session.
        int totalCameras = getSession().getCameraList().size();
        Logger.debug("Firebase Analytics", "Total cameras:" + totalCameras);
        Bundle bundle = new Bundle();
        bundle.putInt("TotalViews", totalViews);
        bundle.putInt("TotalCameras", totalCameras);
        bundle.putInt("MaxCamerasPerView", maxCamerasPerView);
        bundle.putString("ServerId", serverHash);
        analytics.logEvent("ViewConfiguration", bundle);
    }

    public void setDownsamplingActive(boolean active)
    {
        downsamplingActive = active;
    }

    public boolean isDownsamplingActive()
    {
        return downsamplingActive;
    }

    /**
     * The saved preference wins; the field only supplies the default.
     */
    public boolean isHideDemoServer()
    {
        return getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).getBoolean("HideDemoServer", hideDemoServer);
    }

    /**
     * Writes only when the value differs from the cached field, so a preference changed elsewhere
     * is not rewritten.
     */
    public void setHideDemoServer(boolean hide)
    {
        if (hideDemoServer != hide)
        {
            hideDemoServer = hide;
            getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).edit().putBoolean("HideDemoServer", hide).commit();
        }
    }

    public boolean isPushEnabled()
    {
        return pushNotifications && !isPushUnavailable();
    }
    
    /**
     * Depends only on the build resource oem_enable_push_notifications, not on the user's switch.
     */
    public boolean isPushUnavailable()
    {
        return isOemPushDisabled(getApplicationContext());
    }  
    
    public static boolean isOemPushDisabled(Context context)
    {
        return !context.getResources().getBoolean(R.bool.oem_enable_push_notifications);
    }

    /**
     * Danish and Japanese device languages get their own help pages unless the build is OEM; every
     * other case uses en-US. FLAG_ACTIVITY_NEW_TASK is required because the activity is started
     * from the application context.
     */
    public void openHelp()
    {
        Intent intent;
        if (!getResources().getBoolean(R.bool.oem_enabled) && Locale.getDefault().getLanguage().equalsIgnoreCase("da"))
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "da-DK")));
        }
        else if (!getResources().getBoolean(R.bool.oem_enabled)
                && Locale.getDefault().getLanguage().equalsIgnoreCase("ja"))
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "ja-JP")));
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "en-US")));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public String getServerAlias()
    {
        return serverAlias;
    }

    public boolean isKeepAlive()
    {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    public void setPlaybackAutoHide(boolean playbackAutoHide)
    {
        this.playbackAutoHide = playbackAutoHide;
    }

    public boolean isPlaybackAutoHide()
    {
        return playbackAutoHide;
    }

    public boolean isHideBanner()
    {
        return hideBanner;
    }

	/**
	 * "auto" takes the system locale; "pt_BR" gives language pt and country BR, and "de" gives
	 * language only. The value must not be null.
	 */
	public void setLanguage(String lang)
    {
        if (!"auto".equals(lang))
        {
            String[] langCode = lang.split("_");
            if (langCode.length > 1)
            {
                locale = new Locale(langCode[0], langCode[1]);
            }
            else
            {
                locale = new Locale(lang);
            }
        }
        else
        {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        applyLocale(locale);
    }
    
    /**
     * A null argument keeps the stored locale. Resources are updated only when their locale
     * differs: default locale, the date slider's labels, layout direction and the resource
     * configuration all change together.
     */
    public void applyLocale(Locale lang)
    {
        if (lang != null)
        {
            locale = lang;
        }        
        
        Resources currentResources = getBaseContext().getResources();
        if (!currentResources.getConfiguration().locale.equals(locale))
        {
            Locale.setDefault(locale);
            com.googlecode.android.widgets.DateSlider.labeler.Labeler.setLocale(locale);
            Configuration updatedConfiguration = new Configuration(currentResources.getConfiguration());
            updatedConfiguration.locale = locale;
            updatedConfiguration.setLayoutDirection(locale);
            currentResources.updateConfiguration(updatedConfiguration, null);
        }
    }

    /**
     * True only with a channel, a server connection, a non-null id and a registered stream for
     * that id; each failing check is logged.
     */
    private boolean isVideoReady(String videoId)
    {
        if (communicationChannel == null)
        {
            Logger.debug(logTag, "Communication channel is broken.");
            return false;
        }
        
        if (serverConnection == null)
        {
            Logger.debug(logTag, "Communication channel is broken.");
            return false;
        }

        if (videoId == null)
        {
            Logger.debug(logTag, "Specified invalid videoId: " + videoId + " !");
            return false;
        }
        else if (!videoChannels.containsKey(videoId))
        {
            Logger.debug(logTag, "Connection to video stream '" + videoId + "' is closed!");
            return false;
        }

        return true;
    }

    /**
     * True only for an "OK" reply stored before the ping call returns; no channel, a failure or a
     * late reply all give false.
     */
    public boolean checkServerAlive()
    {
        final boolean[] result = { false };
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel != null)
        {
            channel.ping(new ResponseCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    if (response != null && response.getResult().equals("OK"))
                    {
                        result[0] = true;
                    }
                }
            }, new CommandCallback()
            {
                @Override
                public void onCommand(Command response)
                {
                    result[0] = false;
                }
            });
        }
        return result[0];
    }

    public ConnectionSession getSession()
    {
        return session;
    }

    public Bitmap getSnapshot()
    {
        return snapshot;
    }

    public void setSnapshot(Bitmap snapshot)
    {
        this.snapshot = snapshot;
    }
    
    /**
     * Needs an "OK" reply, and AccessControlSystemsCount must be numeric. Only AccessControlDoor
     * items become doors, and the page's total equals the number of doors found. The list is also
     * stored through setAccessControlEvents, which findAccessControlEvent searches.
     */
    public AccessControlPage getAccessControlDoors()
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return null;
        }

        final AccessControlPage[] result = new AccessControlPage[1];
        channel.requestAccessControlDoors(new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response == null || !"OK".equals(response.getResult()))
                {
                    return;
                }

                int totalAcSystems = Integer.valueOf(response.getOutputParams().get("AccessControlSystemsCount"));
                List<EventItem> allDoors = new ArrayList<EventItem>();
                List<ConfigItem> items = response.getCommandItems();
                for (int i = 0; i < items.size(); i++)
                {
                    ConfigItem configItem = items.get(i);
                    if (configItem != null && "AccessControlDoor".equals(configItem.getName()))
                    {
                        EventItem.AccessControlDoor door = parseAccessControlDoor(configItem);
                        allDoors.add(door);
                    }
                }
                result[0] = new AccessControlPage(allDoors, allDoors.size(), totalAcSystems);
                setAccessControlEvents(allDoors);
            }
        }, null);
        
        return result[0];
    }

    /**
     * The door's categories, commands and related cameras are the children of the first nested
     * node whose type matches each name.
     */
    private EventItem.AccessControlDoor parseAccessControlDoor(ConfigItem configItem)
    {
        EventItem.AccessControlDoor acDoor = new EventItem.AccessControlDoor();
        acDoor.id = configItem.getUuid().toString();
        String name = configItem.getProperty("AccessControlDoorName");
        String ownerName = configItem.getProperty("AccessControlSystemName");
        String ownerId = configItem.getProperty("AccessControlSystemId");
        String type = configItem.getProperty("AccessControlDoorType");
        // the access control screens read the door through EventItemGroup's fields: title is its id
        acDoor.title = acDoor.id;
        acDoor.subtitle = name != null ? name : "";
        acDoor.summary = ownerName != null ? ownerName : "";
        acDoor.details = ownerId != null ? ownerId : "";
        acDoor.label = type != null ? type : "";
        List<ConfigItem> dcItems = configItem.getChildren();
        acDoor.groupItems = getChildrenList(dcItems, "AccessControlDoorCategories");
        acDoor.extraItems = getChildrenList(dcItems, "AccessControlCommands");
        acDoor.items = getChildrenList(dcItems, "RelatedCameras");
        return acDoor;
    }

    /**
     * Looks up the AccessControlDoorStates node by name anywhere in the reply; null without a
     * channel or when nothing matched yet.
     */
    public ConfigItem getAccessControlDoorState(String doorId, String systemId)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return null;
        }

        final ConfigItem[] config = new ConfigItem[1];
        channel.requestDoorState(doorId, systemId, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                List<ConfigItem> items = response.getCommandItems();
                config[0] = findNodeByType(items, "AccessControlDoorStates");
            }
        }, null);

        return config[0];
    }
    
    /**
     * Needs an "OK" reply. The total counts every command item, including ones that are not
     * events, and AccessControlSystemsCount must be numeric.
     */
    public AccessControlPage getAccessControlEvents()
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return null;
        }

        final AccessControlPage[] result = new AccessControlPage[1];
        channel.requestAccessControlEvents(new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response == null)
                {
                    return;
                }

                List<EventItem> events = new ArrayList<EventItem>();
                if ("OK".equals(response.getResult()))
                {
                    List<ConfigItem> items = response.getCommandItems();
                    for (int i = 0; i < items.size(); i++)
                    {
                        ConfigItem configItem = items.get(i);
                        if (configItem != null && "AccessControlEvent".equals(configItem.getName()))
                        {
                            EventItem eventItem = parseAccessControlEvent(configItem);
                            events.add(eventItem);
                        }
                    }
                    int total = items.size();
                    int totalAcSystems = Integer.valueOf(response.getOutputParams().get("AccessControlSystemsCount"));
                    result[0] = new AccessControlPage(events, total, totalAcSystems);
                }
            }
        }, null);

        return result[0];
    }

    /**
     * Timestamp must be a numeric string when present; missing text fields become "". Related
     * cameras and commands come from getChildrenList, and the credential holder node from
     * findNodeByName.
     */
    protected EventItem.TimedEventItem parseAccessControlEvent(ConfigItem configItem)
    {
        EventItem.TimedEventItem item = new EventItem.TimedEventItem();
        item.id = configItem.getUuid().toString();

        String time = configItem.getProperty("Timestamp");
        String message = configItem.getProperty("Message");
        String eventSource = configItem.getProperty("Source");
        String ownerName = configItem.getProperty("AccessControlSystemName");
        String ownerId = configItem.getProperty("AccessControlSystemId");
        String description = configItem.getProperty("AccessControlReason");
        String sourceUuid = configItem.getProperty("SourceId");

        if (time != null)
        {
            item.timestamp = Long.valueOf(time);
        }
        // the access control screens read the event through TimedEventItem's fields: title is its id
        item.title = item.id;
        item.message = message != null ? message : "";
        item.source = eventSource != null ? eventSource : "";
        item.camera = sourceUuid != null ? sourceUuid : "";
        item.text = description != null ? description : "";
        item.summary = ownerName != null ? ownerName : "";
        item.details = ownerId != null ? ownerId : "";

        item.items = getChildrenList(configItem.getChildren(), "RelatedCameras");
        item.extraItems = getChildrenList(configItem.getChildren(), "AccessControlCommands");
        item.item = findNodeByName(configItem.getChildren(), "AccessControlCredentialHolders");
        return item;
    }

    /**
     * Returns the first AccessControlEvent item in the reply, or null without a channel, on a
     * non-OK reply or when nothing arrived.
     */
    public EventItem.TimedEventItem getAccessControlEvent(String eventId)
    {
        EventItem.TimedEventItem acEvent = null;
        
        if (communicationChannel == null)
            return null;

        final List<EventItem.TimedEventItem> events = new ArrayList<EventItem.TimedEventItem>();
        communicationChannel.requestAccessControlEvent(eventId, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response == null || !"OK".equals(response.getResult()))
                {
                    return;
                }
                List<ConfigItem> items = response.getCommandItems();
                for (int i = 0; i < items.size(); i++)
                {
                    ConfigItem configItem = items.get(i);
                    if (configItem != null && "AccessControlEvent".equals(configItem.getName()))
                    {
                        EventItem.TimedEventItem event = parseAccessControlEvent(configItem);
                        events.add(event);
                    }
                }
            }
        }, null);

        if (events.size() > 0)
        {
            acEvent = events.get(0);
        }

        return acEvent;
    }
    
    public void setAccessControlEvents(List<EventItem> allItems)
    {
        this.accessControlEvents = allItems;
    }

    /**
     * Linear search by id; null when nothing has been stored or no item matches.
     */
    public EventItem findAccessControlEvent(String uuid)
    {
        List<EventItem> events = this.accessControlEvents;
        if (events != null)
        {
            for (EventItem event : events)
            {
                if (event.id.equals(uuid))
                {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first AccessControlDoor item in the reply, or null without a channel, on a
     * non-OK reply or when nothing arrived.
     */
    public EventItem.AccessControlDoor getAccessControlDoor(String doorId)
    {
        if (communicationChannel == null)
            return null;

        final List<EventItem.AccessControlDoor> doors = new ArrayList<EventItem.AccessControlDoor>();
        communicationChannel.requestAccessControlDoor(doorId, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response == null || !"OK".equals(response.getResult()))
                {
                    return;
                }
                List<ConfigItem> items = response.getCommandItems();
                for (int i = 0; i < items.size(); i++)
                {
                    ConfigItem door = items.get(i);
                    if (door == null || !"AccessControlDoor".equals(door.getName()))
                    {
                        continue;
                    }

                    EventItem.AccessControlDoor acDoor = parseAccessControlDoor(door);
                    doors.add(acDoor);
                }

            }
        }, null);

        if (doors.size() > 0)
        {
            return doors.get(0);
        }
        return null;
    }
    
    /**
     * Returns null without a channel or reply; otherwise the reply converted by toNetworkCommand.
     */
    public com.velvoza.mobile.network.Command createCommand(String type, String value, String details)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
            return null;
        
        final com.velvoza.mobile.network.Command[] command = new com.velvoza.mobile.network.Command[1];
        channel.executeCommand(type, value, details, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                command[0] = toNetworkCommand(response);
            }
        }, null);
        
        return command[0];
    }
    
    /**
     * Binary data is carried as Base64 with the DEFAULT flags, which insert line breaks into long
     * output; commands without data get no encoded field.
     */
    private com.velvoza.mobile.network.Command toNetworkCommand(Command message)
    {
        com.velvoza.mobile.network.Command com = new com.velvoza.mobile.network.Command(message.getType(), message.getResult(), message.getErrorString());
        com.setErrorCode(message.getErrorCode());
        com.setName(message.getName());
        com.setSeq(message.getSeq());
        if (message.getBinaryData() != null)
        {
            com.setEncodedData(Base64.encodeToString(message.getBinaryData(), Base64.DEFAULT));
        }
        
        return com;
    }

    public com.velvoza.mobile.network.Command requestDeviceSettings(String serverId, String deviceId, String command)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return null;
        }
        final com.velvoza.mobile.network.Command[] result = new com.velvoza.mobile.network.Command[1];
        channel.executeDeviceCommand(serverId, deviceId, command,  new ResponseCallback()
                {
                    @Override
                    public void onCommand(Command response)
                    {
                        result[0] = toNetworkCommand(response);
                    }
                }, null);
        return result[0];
    }

    /**
     * Depth-first search for the first node whose type matches; it returns a new list of that
     * node's children, or null when nothing matches.
     */
    public ArrayList<ConfigItem> getChildrenList(List<ConfigItem> docItems, String item)
    {
        ArrayList<ConfigItem> collectedItems = null;
        for (ConfigItem configItem : docItems)
        {
            if (item.equals(configItem.getType()))
            {
                return new ArrayList<ConfigItem>(configItem.getChildren());
            }
            else
            {
                if (configItem.getChildren().size() > 0)
                {
                    collectedItems = getChildrenList(configItem.getChildren(), item);
                    if (collectedItems != null)
                    {
                        return collectedItems;
                    }
                }
            }
        }
        return collectedItems;
    }

    /**
     * Matches on getName, not getType; depth-first, first hit wins, null when none.
     */
    public ConfigItem findNodeByType(List<ConfigItem> docItems, String type)
    {
        ConfigItem targetItem = null;
        for (ConfigItem configItem : docItems)
        {
            if (type.equals(configItem.getName()))
            {
                return configItem;
            }
            else
            {
                if (configItem.getChildren().size() > 0)
                {
                    targetItem = findNodeByType(configItem.getChildren(), type);
                    if (targetItem != null)
                    {
                        return targetItem;
                    }
                }
            }
        }
        return targetItem;
    }

    /**
     * Top-level nodes are matched on getType, while nested lists go through findNodeByType and are
     * therefore matched on getName.
     */
    public ConfigItem findNodeByName(List<ConfigItem> docItems, String name)
    {
        ConfigItem targetItem = null;
        for (ConfigItem configItem : docItems)
        {
            if (name.equals(configItem.getType()))
            {
                return configItem;
            }
            else
            {
                if (configItem.getChildren().size() > 0)
                {
                    targetItem = findNodeByType(configItem.getChildren(), name);
                    if (targetItem != null)
                    {
                        return targetItem;
                    }
                }
            }
        }
        return targetItem;
    }
    
    /**
     * A non-empty state filter is sent only if at least one system config item is enabled in it,
     * otherwise "" is sent. The check runs getSystemConfig here, a request of its own.
     * AccessControlEventsCount and AccessControlSystemsCount must be numeric in an OK reply.
     */
    public AccessControlPage getAccessControlEventPage(long timestamp, int pageSize, int pageNumber, AcEventFilter filter)
    {
        if (communicationChannel == null)
            return null;

        String filterString = null;
        if(filter != null)
        {
            filterString = filter.getStatesString();
            if(!filterString.isEmpty())
            {
                ItemList root = getSystemConfig();
                boolean thereAre = false;
                for(ConfigItem item : root.items)
                {
                    if(filter.isEnabled(item.getUuid()))
                    {
                        thereAre = true;
                        break;
                    }
                }
                if(!thereAre)
                    filterString = "";
            }
        }

        final AccessControlPage[] acPage = new AccessControlPage[1];
        communicationChannel.requestAccessControlEventPage(String.valueOf(timestamp), String.valueOf(pageSize), String.valueOf(pageNumber), filterString, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response == null)
                    return;

                List<EventItem> events = new ArrayList<EventItem>();
                if ("OK".equals(response.getResult()))
                {
                    List<ConfigItem> items = response.getCommandItems();
                    for (int i = 0; i < items.size(); i++)
                    {
                        ConfigItem configItem = items.get(i);
                        if (configItem != null && "AccessControlEvent".equals(configItem.getName()))
                        {
                            EventItem eventItem = parseAccessControlEvent(configItem);
                            events.add(eventItem);
                        }
                    }
                    int totalAcEvents = Integer.valueOf(response.getOutputParams().get("AccessControlEventsCount"));
                    int totalAcSystems = Integer.valueOf(response.getOutputParams().get("AccessControlSystemsCount"));
                    acPage[0] = new AccessControlPage(events, totalAcEvents, totalAcSystems);
                }
            }
        }, null);
        
        return acPage[0];
    }

    /**
     * getDir creates the private "cobra" directory if it does not exist yet.
     */
    public String getCobraDirectory()
    {
        return this.getApplicationContext().getDir("cobra", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * For each logo, the cached file is deleted when the server has no co-branding or no logo id,
     * and otherwise downloaded again into the same path. The stored server description is then
     * refreshed. It needs a session.
     */
    public void clearCachedFiles()
    {
        final String filePath1 = getCobraDirectory()+"/"+session.getConfig().getSmallLogoFileName();
        
        if (!session.supportsCoBranding() || session.getLogoSmallUrl() == null) 
            new File(filePath1).delete();
        else
            new LoginTask(getApplicationContext(), session.getLogoSmallUrl(), filePath1, getTrustManager(), true, null).execute();
        
        final String filePath2 = getCobraDirectory()+"/"+session.getConfig().getLargeLogoFileName();
        
        if (!session.supportsCoBranding() || session.getLogoLargeUrl() == null) 
            new File(filePath2).delete();
        else
            new LoginTask(getApplicationContext(), session.getLogoLargeUrl(), filePath2, getTrustManager(), true, null).execute();
        
        ServerStore s = new ServerStore(getApplicationContext());
        if (this.session != null)
        {
            ServerInfo si = s.findServer(session.getConfig().getId());
            si.setDescription(session.getServerDescription());
            s.updateServer(si);
        }
        s.close();
    }
    
    /**
     * Null when there is no config, no large logo name or the file cannot be decoded.
     */
    public Bitmap loadLogo(ServerInfo config)
    {
        Bitmap coBrand = null;
        if (config != null && config.getLargeLogoFileName() != null) 
        {
            coBrand = BitmapFactory.decodeFile(getCobraDirectory()+"/"+config.getLargeLogoFileName());
        }
        return coBrand;
    }

    public ArrayList<String> getSearchHistory()
	{
		return searchHistory;
	}
	
    /**
     * Moves the search to the front, trims the list to five and rewrites all five keys, removing
     * unused ones. Adding "b" to [a, b, c] gives [b, a, c]: keys 0 to 2 are written and 3 and 4
     * removed.
     */
    public void addSearchHistory(String s)
	{
		ArrayList<String> searchHistory = getSearchHistory();
	    int index = searchHistory.indexOf(s);
		if(index >= 0)
		{
		    searchHistory.remove(index);
		}
		
		searchHistory.add(0, s);
		
		while (searchHistory.size() > MAX_HISTORY_ITEM_COUNT)
		{
		    searchHistory.remove(MAX_HISTORY_ITEM_COUNT);
		}

		final SharedPreferences sp = MainApplication.this.getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		for (int i = 0; i < MAX_HISTORY_ITEM_COUNT; i ++)
        {
        	String key = SEARCH_HISTORY_KEY + i;
        	if (i < searchHistory.size())
        	{	
        	    editor.putString(key, searchHistory.get (i));
        	}
        	else
        	{
        		editor.remove(key);
        	}
        }
		editor.commit();
	}

	/**
	 * Returns alarmFilters as it stands when the request call returns, so it may be the previous
	 * map. A non-null reply replaces the map with the States and Priorities lists found by item
	 * type, and a list without entries is left out.
	 */
	public Map<String, List<AlarmStateEntry>> loadAlarmFilters()
	{		
	    CommunicationChannel channel = MainApplication.communicationChannel;
	    if (channel == null)
	    {
	        return null;
	    }
	    
	    channel.requestAlarmFilters(new ResponseCallback()
	        {		        
	            @Override
	            public void onCommand(Command response)
	            {
	                if (response == null)
	                {
	                    return;
	                }
	                
	                Map<String, List<AlarmStateEntry>> result = new HashMap<String, List<AlarmStateEntry>>();
	                List<ConfigItem> items = response.getCommandItems();
	                if (items != null && items.size() > 0)
	                {
	                    for (int i = 0; i < items.size(); i++)
	                    {
	                        ConfigItem item = items.get(i);	                        
	    	                if ("States".equals(item.getType()))
	    	                {
	    	                    List<AlarmStateEntry>states = parseAlarmFilterItems(item);
	    	                    if (states != null)
	    	                    {
	    	                        result.put("States", states);
	    	                    }
	    	                }
	    	                else if ("Priorities".equals(item.getType()))
	    	                {
	    	                    List<AlarmStateEntry>priorities = parseAlarmFilterItems(item);
	    	                    if (priorities != null)
	    	                    {
	    	                        result.put("Priorities", priorities);
	    	                    }
	    	                }
	                    }
	                }
	                alarmFilters = result;
	            }
	        }, 
	        null);
		return alarmFilters;
	}

	/**
	 * Each child becomes an entry from its Id, localized Name and Level; null for a missing item,
	 * no children or an empty list.
	 */
	private List<AlarmStateEntry> parseAlarmFilterItems(ConfigItem item)
	{
	    if (item != null)
        {
            List<ConfigItem> filterItems = item.getChildren();
            if (filterItems != null)
            {
                List<AlarmStateEntry> entries = new ArrayList<AlarmStateEntry>();
                for (int i = 0; i < filterItems.size(); i ++)
                {
                    ConfigItem filterItem = filterItems.get(i);
                    entries.add(new AlarmStateEntry(filterItem.getProperty("Id"),
                            localizeAlarm(getApplicationContext(), filterItem.getProperty("Name")),
                            filterItem.getProperty("Level")));
                }
                if (entries.size() > 0)
                {
                    return entries;
                }
            }
        }
	    return null;
	}

	/**
	 * Null for a missing or empty map, so callers only need one check.
	 */
	public Map<String, List<AlarmStateEntry>> getAlarmFilters()
	{
        Map<String, List<AlarmStateEntry>> filters = alarmFilters;
        if(filters == null || filters.size() <= 0)
        {
            return null;
        }
	    return alarmFilters;
	}

	/**
	 * Null without a channel or reply; otherwise the Username values in ascending order.
	 */
	public List<String> getUsernames(String systemId)
	{
	    CommunicationChannel channel = MainApplication.communicationChannel;
	    if (channel == null)
        {
            return null;
        }
	    
	    final List<String>[] usernames = new List[1]; 
	    channel.requestCredentialHolders(systemId, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                List<ConfigItem> items = response.getCommandItems();
                List<String> result = new ArrayList<String>();
                for (int i = 0; i < items.size(); i++)
                {
                    ConfigItem credentialItem = items.get(i);
                    if (credentialItem != null && "Username".equals(credentialItem.getName()))
                    {
                        result.add(credentialItem.getProperty("Username"));
                    }
                }
                Collections.sort(result);
                usernames[0] = result;
            }
        }, null);
	    return usernames[0];
	}

    /**
     * A States or Priorities list that alarmFilters lacks (the server sent no entries) counts as one
     * with nothing checked.
     */
    public List<AlarmItem> getAlarms(int action, long timestamp, boolean isReverse, AlarmFilter data)
    {        
        if (communicationChannel == null)
        {
            return null;
        }
        // Each filter string is replaced by "" when none of the known entries is enabled in data;
        // the entry ids must parse as UUIDs.
        String alarmFilter = data.getStatesString();
        String priorityFilter = data.getPrioritiesString();
        Map<String, List<AlarmStateEntry>> filters = alarmFilters;
        if (filters != null && filters.size() > 0)
        {
            List<AlarmStateEntry> states = alarmFilters.containsKey("States") ? alarmFilters.get("States") : new ArrayList<AlarmStateEntry>();
            List<AlarmStateEntry> priorities = alarmFilters.containsKey("Priorities") ? alarmFilters.get("Priorities") : new ArrayList<AlarmStateEntry>();
            
            boolean isCheckedStateFound = false;
            for (AlarmStateEntry s : states)
            {
                if (data.isStateEnabled(UUID.fromString(s.getId())))
                {                
                    isCheckedStateFound = true;
                    break;
                }
            }
            if (!isCheckedStateFound)
            {
                alarmFilter = "";
            }
            
            boolean isCheckedPriorityFound = false;
            for (AlarmStateEntry p : priorities)
            {
                if (data.isPriorityEnabled(UUID.fromString(p.getId())))
                {
                    isCheckedPriorityFound = true;
                    break;
                }
            }
            if (!isCheckedPriorityFound)
            {
                priorityFilter = "";
            }
        }
        final List<AlarmItem>[] items = new List[1];
        communicationChannel.requestAlarms(String.valueOf(action), String.valueOf(timestamp), isReverse, data.getMyAlarmsOnly(), alarmFilter, priorityFilter, null, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response == null)
                {
                    return;
                }
                items[0] = parseAlarms(response);
                
            }
        }, null);
        return items[0];
    }

    /**
     * Asks for one alarm by id and returns the first parsed item, or null.
     */
    public AlarmItem getAlarm(String alarmUUID)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return null;
        }

        final AlarmItem[] alarm = new AlarmItem[1];
        channel.requestAlarms("1", null, false, false, null, null, alarmUUID, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                if (response == null)
                {
                    return;
                }
                List<AlarmItem> items = parseAlarms(response);

                if (items != null && items.size() > 0)
                {
                    alarm[0] = items.get(0);
                }
            }
        }, null);
        return alarm[0];
    }

    /**
     * Keeps only Alarm items and sorts them by AlarmItem's natural order.
     */
    private List<AlarmItem> parseAlarms(Command response)
    {
        List<AlarmItem> alarms = new ArrayList<AlarmItem>();
        List<ConfigItem> items = response.getCommandItems();
        for (int i = 0; i < items.size(); i++)
        {
            ConfigItem configItem = items.get(i);
            if (configItem != null && "Alarm".equals(configItem.getName()))
            {
                AlarmItem item = parseAlarm(configItem);
                alarms.add(item);
            }
        }
        Collections.sort(alarms);
        return alarms;
    }

    /**
     * Related cameras are the children of the first child node. Missing state becomes 0 and
     * missing priority 1; both must be integer text when present. Message, description, state,
     * priority and type texts go through localizeAlarm.
     */
    protected AlarmItem parseAlarm(ConfigItem configItem)
    {
        AlarmItem item = new AlarmItem();
        item.source = configItem.getType();
        item.alarmId = configItem.getUuid().toString();

        String timestamp = configItem.getProperty("Timestamp");
        String title = configItem.getProperty("Message");
        String category = configItem.getProperty("Source");
        String cameraId = configItem.getProperty("CameraId");
        String owner = configItem.getProperty("AssignedTo");
        String description = configItem.getProperty("Description");
        String state = configItem.getProperty("State");
        String stateText = configItem.getProperty("StateName");
        String priority = configItem.getProperty("Priority");
        String priorityText = configItem.getProperty("PriorityName");
        String eventType = configItem.getProperty("Type");
        String sourceUuid = configItem.getProperty("SourceId");

        List<ConfigItem> dcItems = configItem.getChildren();
        if (dcItems.size() > 0)
        {
            if (dcItems.get(0) != null)
            {
                ConfigItem relatedCameras = dcItems.get(0);
                item.relatedCameras = new ArrayList<ConfigItem>(relatedCameras.getChildren());
            }
        }

        if (timestamp != null)
        {
            item.timestamp = Long.valueOf(timestamp);
        }

        Context context = getApplicationContext();
        item.message = title != null ? localizeAlarm(context, title) : "";
        item.category = category != null ? category : "";
        item.cameraId = cameraId != null ? cameraId : "";
        item.assignedTo = owner != null ? owner : "";
        item.description = description != null ? localizeAlarm(context, description) : "";
        item.state = state != null ? Integer.parseInt(state) : 0;
        item.stateText = stateText != null ? localizeAlarm(context, stateText) : "";
        item.priority = priority != null ? Integer.parseInt(priority) : 1;
        item.priorityText = priorityText != null ? localizeAlarm(context, priorityText) : "";
        item.type = eventType != null ? localizeAlarm(context, eventType) : "";
        item.sourceId = sourceUuid != null ? sourceUuid : "";
        return item;
    }

    /**
     * Sets the alarm to state 4, the state the alarm list shows as acknowledged; like the details
     * screen, it sends that state entry's id. False while the states are not loaded.
     */
    public boolean acknowledgeAlarm(String alarmUUID)
    {
        Map<String, List<AlarmStateEntry>> filters = getAlarmFilters();
        if (filters == null || filters.get("States") == null)
        {
            return false;
        }
        for (AlarmStateEntry entry : filters.get("States"))
        {
            if (entry.getValue() == 4)
            {
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("State", entry.getId());
                return acknowledgeAlarm(alarmUUID, values);
            }
        }
        return false;
    }

    /**
     * Returns true only for an "OK" reply stored before the request call returns; no channel or a
     * failure gives false.
     */
    public boolean acknowledgeAlarm(String alarmUUID, HashMap<String, String> values)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return false;
        }
        final boolean[] result = new boolean[1];
        channel.updateAlarm(alarmUUID, values, new ResponseCallback()
        {
            @Override
            public void onCommand(Command response)
            {
                result[0] = response != null && response.getResult().equals("OK");
            }
        },
                new CommandCallback()
                {
                    @Override
                    public void onCommand(Command response)
                    {
                        result[0] = false;
                    }
                });
        return result[0];
    }
    
    /**
     * An empty ItemList without a channel. Otherwise a new ItemList is stored in systemConfig and
     * returned whether or not the callback has filled its items yet.
     */
    public ItemList getSystemConfig()
    {
        if (communicationChannel == null)
        {
            return new ItemList();
        }
        
        final ItemList[] root = new ItemList[] { new ItemList()};
        
        communicationChannel.requestSystemConfig(
                new ResponseCallback()
                {
                    @Override
                    public void onCommand(Command response)
                    {
                        if (response == null || !"OK".equals(response.getResult()))
                        {
                            return;
                        }
                        
                        List<ConfigItem> items = response.getCommandItems();
                        root[0].items = items;
                    }
                }, null);
        systemConfig = root[0];
        return systemConfig;
    }
    
    public ItemList loadSystemConfig()
    {
        return systemConfig;
    }
    
    /**
     * Starts loading the hierarchy when the session has none, then returns the session's views,
     * which stay null until that reply is stored.
     */
    public HashMap<String, ArrayList<ItemGroup>> getCameraViews()
    {
        ConnectionSession current = session; // a connection banner can refresh the screen after (or while) logging out
        if (current == null)
        {
            return null;
        }
        if (current.getViews() == null)
        {
            loadViewHierarchy();
        }
        
        return current.getViews();
    }
    
    /**
     * True only for an "OK" reply stored before the request call returns.
     */
    public boolean setPushSourceIdFlag(String sourceId)
    {
        CommunicationChannel channel = MainApplication.communicationChannel;
        if (channel == null)
        {
            return false;
        }
        final boolean[] result = new boolean[1];
        channel.markPushSource(sourceId, new ResponseCallback()
        {           
            @Override
            public void onCommand(Command response)
            {
                result[0] = response != null && response.getResult().equals("OK");
                
            }
        }, 
        new CommandCallback()
        {           
            @Override
            public void onCommand(Command response)
            {
                result[0] = false;
            }
        });
        return result[0];
    }

    /**
     * getServerPropertiesForRange and getServerPropertiesDetailed both return the reply's output
     * parameters for "OK" and null otherwise, including without a channel.
     */
    public HashMap<String, String> getServerPropertiesForRange(String cameraId, String mode, String width, String height, String time, String range)
    {
       CommunicationChannel channel = MainApplication.communicationChannel;
       if (channel == null)
        {
            return null;
        }
       
       final HashMap<String, String>[] result = new HashMap[1];
       channel.requestStreamInfo(cameraId, mode, width, height, time, range, new ResponseCallback()
       {
           @Override
           public void onCommand(Command response)
           {
               if (response != null && response.getResult().equals("OK"))
               {
                   result[0] = response.getOutputParams();
               }
               else
               {
                   result[0] = null;
               }
           }
       }, null);
       return result[0];
    }
    
	public HashMap<String, String> getServerPropertiesDetailed(String cameraId, String mode, String width, String height, String time, String maxTime, String filter)
    {
       CommunicationChannel channel = MainApplication.communicationChannel;
       if (channel == null)
        {
            return null;
        }
       
       final HashMap<String, String>[] result = new HashMap[1];
       channel.requestStreamInfoDetailed(cameraId, mode, width, height, time, maxTime, filter, new ResponseCallback()
       {
           @Override
           public void onCommand(Command response)
           {
               if (response != null && response.getResult().equals("OK"))
               {
                   result[0] = response.getOutputParams();
               }
               else
               {
                   result[0] = null;
               }
           }
       }, null);
       return result[0];
    }
    
    /**
     * Stores "id,count;" for each entry with a positive count and a non-empty id: {"a": 2, "b": 0}
     * is saved as "a,2;". commit's result is returned.
     */
    public boolean saveServersToDelete(HashMap<String, Integer> hashmap)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry: hashmap.entrySet())
        {
            String s = entry.getKey();
            Integer searchesCounter = entry.getValue();
            if (searchesCounter != null && searchesCounter.intValue() > 0 && !s.equals(""))
            {
                sb.append(s + "," + searchesCounter + ";");
            }
        }

        SharedPreferences settings = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("serverListToDelete", sb.toString());

        return editor.commit();
    }
	
    public String getServersToDelete()
    {
        SharedPreferences settings = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        return settings.getString("serverListToDelete", "");
    }
    
    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    public auth.PasswordChangeSession getPasswordChangeSession()
    {
        return passwordChangeSession;
    }

    public void setCurrentActivity(Activity currentActivity)
    {
        this.currentActivity = currentActivity;
    }
    
    /**
     * With banners from the connection, shows them and then stops the receiver; with none, clears
     * the banner data.
     */
    public void refreshBanner()
    {
        ServerConnection connection = this.serverConnection;
        if (connection != null)
        {
            List<Banner> b = connection.getBanners();
            if (b != null && b.size() > 0)
            {
                showBanner(b, 1, -1, 1.0f);
                this.stopBanner();
            }
            else
            {
                this.banner = null;
            }
        }
    }
    
    /**
     * The first call creates the banner data; later calls update it in place through setItems,
     * setStartX (state), setIndex (suspendTime) and setEndPoint (controlSpeed).
     */
    public void showBanner(List<Banner> banners, int state, int suspendTime, float controlSpeed)
    {
        BannerScrollView.BannerData current = this.banner;
        if (current == null)
        {
            this.banner = new BannerScrollView.BannerData(banners, state, suspendTime, controlSpeed);
        }
        else
        {
            current.setItems(banners);
            this.banner.setStartX(state);
            this.banner.setIndex(suspendTime);
            this.banner.setEndPoint(controlSpeed);
        }
    }
    
    public BannerScrollView.BannerData getBanner()
    {
        return this.banner;
    }
    
    /**
     * Restarts the connection's receiver and shows the current items again with the same values
     * refreshBanner uses.
     */
    public void resetBanner()
    {
        ServerConnection connection = this.serverConnection;
        if (connection != null)
        {
            connection.startReceiver();
            BannerScrollView.BannerData current = this.banner;
            this.showBanner(current == null ? null : current.getItems(), 1, -1, 1.0f);
        }
    }
    
    public void stopBanner()
    {
        ServerConnection connection = this.serverConnection;
        if (connection != null)
        {
            connection.stopReceiver();
        }
    }
    
    /**
     * False without a server connection; otherwise whether its receiver is still running.
     */
    public boolean isBannerOpen()
    {
        ServerConnection connection = this.serverConnection;
        if (connection != null)
        {
            return connection.isReceiverAlive();
        }
        return false;
    }
    
    private BannerScrollView.BannerData banner = null;
    
    public HashMap<String, String> requestFootageStream(String fileName, String fileSize, String footageName)
    {
        ServerConnection connection = this.serverConnection;
        if (connection != null)
        {
            return connection.requestFootageStream(fileName, fileSize, footageName);
        }
        return null;
    }

    /**
     * Finds value in the English alarm names and returns the localized name at the same position,
     * so both arrays must stay in the same order. An unmatched value or missing resources return
     * value unchanged.
     */
    public static String localizeAlarm(Context context, String value)
    {
        try
        {
	        String[] localizedNames = context.getResources().getStringArray(R.array.alarm_strings);
	        String[] originalNames = context.getResources().getStringArray(R.array.alarm_strings_en);
	        for (int i = 0; i < originalNames.length; i++)
	        {
	            if (value != null && value.equals(originalNames[i]))
	            {
	                return localizedNames[i];
	            }
	        }
        }
        catch (Resources.NotFoundException e)
        {
        }
        
        return value;
    }

    /**
     * Type above 8 opens spinner item 4, and any other type opens item 2. getCameraViews is called
     * first so the view hierarchy starts loading before the activity opens.
     */
    public void openAlarmActivity(Context packageContext, String sourceId, int type)
    {
        if(sourceId != null && sourceId != "")
        {
            Intent actionIntent = new Intent(this, MainSpinnerActivity.class);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionIntent.putExtra("alarmId", sourceId);
            actionIntent.putExtra("sourceType", type);
            actionIntent.putExtra("com.velvoza.InvokedFromPush", true);
            if(type != 0 && type > 8)
                actionIntent.putExtra("StartupSpinnerItemId", 4);
            else
                actionIntent.putExtra("StartupSpinnerItemId", 2);
            getCameraViews();
            packageContext.startActivity(actionIntent);
        }
    }

    public String getPushSourceId()
    {
        return pushSourceId;
    }

	public void setPushSourceId(String pushSourceId)
	{
		this.pushSourceId = pushSourceId;
	}

	// Spinner state support.
	public int getSpinnerItemId()
    {
        return spinnerItemId;
    }

    public void setSpinnerItemId(int spinnerItemId)
    {
        this.spinnerItemId = spinnerItemId;
    }

	/**
	 * Dialogs get 1000 px on screens wider than 1000 px, otherwise 700: 1080 gives 1000 and 720
	 * gives 700.
	 */
	public static int getDialogWidth(Context context)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager w=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(metrics);
        
        if (metrics.widthPixels > 1000)
        {
            return 1000;
        }
        else
        {
            return 700;
        }
    }

    /**
     * Starts the launcher activity as a new task with CLEAR_TOP, then clears NeedsReset; apply
     * writes the flag asynchronously.
     */
    public void restartApp(Context context)
    {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
        SharedPreferences.Editor editor = context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("NeedsReset", false);
        editor.apply();
    }

    public boolean needsReset()
    {
        return getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).getBoolean("NeedsReset", false);
    }

    /**
     * OEM builds show a plain incompatibility message; other builds offer the compatible client.
     */
    public static void showIncompatibleServerDialog(Context context)
    {
        if (context.getResources().getBoolean(R.bool.oem_enabled))
        {
            showOemIncompatibleServerDialog(context);
        }
        else
        {
            showCompatibleClientDialog(context);
        }
    }

    private static void showOemIncompatibleServerDialog(Context context)
    {
        DialogUtils.createAlertBuilder(context, -1)
                .setMessage(context.getString(R.string.msg_incompatible_server,
                        context.getString(R.string.app_name_full)))
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Message and button depend on whether the compatible client is installed: the button opens
     * it, or opens its store page, falling back to the web page when no app handles the market
     * link.
     */
    private static void showCompatibleClientDialog(final Context context)
    {
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.example.ltsb");
        final boolean installed = launchIntent != null;
        String message = context.getString(installed ? R.string.msg_open_compatible_client : R.string.msg_get_compatible_client,
                context.getString(R.string.app_name_full), context.getString(R.string.app_name_to_redirect));
        String buttonText = context.getString(installed ? R.string.btn_open_app : R.string.btn_get_app);
        LinearLayout titleLayout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_title_with_image, null);
        ((TextView) titleLayout.findViewById(R.id.alertTitle)).setText(context.getString(R.string.title_unable_to_connect));
        DialogUtils.createAlertBuilder(context, -1).setCustomTitle(titleLayout).setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (!installed)
                        {
                            try
                            {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.example.ltsb")));
                            }
                            catch (ActivityNotFoundException e)
                            {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.ltsb")));
                            }
                        }
                        else
                        {
                            context.startActivity(launchIntent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

	/**
	 * Per-login state: the server config, the properties the server reported, the view hierarchy
	 * with the camera list derived from it, and the microphones and speakers keyed by camera id.
	 */
	public class ConnectionSession
    {
        private ServerInfo connectionConfig = null;
        private ArrayList<ResultItem> cameraList = null;
        private HashMap<String, String> properties = null;
        private HashMap<String, ArrayList<ItemGroup>> views = null;
        private HashMap<String, ConfigItem> microphones = new HashMap<String, ConfigItem>();
        private HashMap<String, ConfigItem> speakers = new HashMap<String, ConfigItem>();

        public ConnectionSession(ServerInfo config)
        {
            connectionConfig = config;
        }

        public HashMap<String, ArrayList<ItemGroup>> getViews()
        {
            return views;
        }

        /**
         * Setting the views always rebuilds the camera list so the two stay in step.
         */
        public void setViews(HashMap<String, ArrayList<ItemGroup>> views)
        {
            this.views = views;
            rebuildCameraList();
        }

        public HashMap<String, ConfigItem> getMicrophones()
        {
            return microphones;
        }

        public HashMap<String, ConfigItem> getSpeakers()
        {
            return speakers;
        }

        /**
         * An empty camera id or a null item is ignored, and a later microphone for the same camera
         * replaces the earlier one.
         */
        public void addMicrophone(String cameraId, ConfigItem item)
        {
            if (cameraId.isEmpty() || item == null)
            {
                return;
            }
            if (item.getUuid() != null)
            {
                Logger.debug(MainApplication.logTag, "Found microphone with ID: "+item.getUuid()+" for camera "+cameraId);
            }
            microphones.put(cameraId, item);
        }

        /**
         * Same rules as addMicrophone: empty id or null item ignored, later entries replace
         * earlier ones.
         */
        public void addSpeaker(String cameraId, ConfigItem item)
        {
            if (cameraId.isEmpty() || item == null)
            {
                return;
            }
            if (item.getUuid() != null)
            {
                Logger.debug(MainApplication.logTag, "Found microphone with ID: "+item.getUuid()+" for camera "+cameraId);
            }
            speakers.put(cameraId, item);
        }

        /**
         * With an ALLCAMERAS_ID key the list becomes that key's first view's own child list,
         * shared rather than copied; otherwise all groups' children are concatenated, so a camera
         * in several views appears several times.
         */
        private void rebuildCameraList()
        {
            if(views != null)
            {
                cameraList = new ArrayList<ResultItem>();
                if (views.containsKey("ALLCAMERAS_ID"))
                {
                    cameraList = views.get("ALLCAMERAS_ID").get(0).getChildren();
                }
                else
                {
                    for(String group: views.keySet())
                    {
                        for (ItemGroup item : views.get(group))
                        {
                            for(ResultItem groupItem : item.getChildren())
                            {
                                cameraList.add(groupItem);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Starts a hierarchy load through the application's current session when it has no views,
         * and rebuilds the list if it is still null.
         */
        public ArrayList<ResultItem> getCameraList()
        {
            if(MainApplication.this.session.getViews() == null)
                loadViewHierarchy();
            
            if (cameraList == null)
            {
                rebuildCameraList();
            }
            return cameraList;
        }

        public void setProperties(HashMap<String, String> properties)
        {
            this.properties = properties;
        }

        public boolean isSecureConnection()
        {
            return this.connectionConfig != null ? connectionConfig.isSecure() : false;
        }

        public String getServerName()
        {
            return this.connectionConfig != null ? this.connectionConfig.getServerUrl() : null;
        }

        public String getServerHost()
        {
            return this.connectionConfig != null ? this.connectionConfig.getHost() : "";
        }

        public int getServerPort()
        {
            return this.connectionConfig != null ? this.connectionConfig.getPort() : -1;
        }

        public ServerInfo getConfig()
        {
            return this.connectionConfig;
        }

        public boolean supportsFootages()
        {
            return isFeatureEnabled("Footages");
        }
        
        public boolean supportsVideoPush()
        {
            return isFeatureEnabled("VideoPush");
        }
        
        public boolean supportsVideoPushLocation()
        {
            return isFeatureEnabled("VideoPushLocation");
        }

        public boolean supportsOutputsAndEvents()
        {
            return isFeatureEnabled("OutputsAndEvents");
        }

        public boolean supportsInvestigations()
        {
            return isFeatureEnabled("Investigations");
        }

        public boolean supportsExports()
        {
            return isFeatureEnabled("Exports");
        }

        public boolean canViewOthersInvestigations()
        {
            return isFeatureEnabledByDefault("ViewOthersInvestigations");
        }

        public boolean supportsAlarms()
        {
            return isFeatureEnabled("SupportsAlarms");
        }

        public boolean supportsAllViewsAndCameras()
        {
            return isFeatureEnabled("AllViewsAndCamerasEnabled");
        }

        public boolean supportsOutgoingAudio()
        {
            return isFeatureEnabled("SupportsOutgoingAudio");
        }

        public boolean supportsIncomingAudio()
        {
            return isFeatureEnabled("SupportsIncomingAudio");
        }

        public boolean supportsOutgoingPttAudio()
        {
            return isFeatureEnabled("SupportsOutgoingPTTAudio");
        }
        
        public boolean supportsVideoPushAudio()
        {
            return isFeatureEnabled("VideoPushAudio");
        }

        public boolean supportsCommaSeparatedIds()
        {
            return isFeatureEnabled("SupportsCommaSeparatedItemIds");
        }

        /**
         * Appends the logo id to the server URL with spaces as %20: a URL "U" and the id "a b"
         * give "Ua%20b".
         */
        public String getDownloadLink(String logoId)
        {
        	String fwDownloadLink = getServerName();
        	fwDownloadLink+=logoId.replace(" ", "%20");
        	
        	Logger.debug("ConnectionSession", "Download link: "+fwDownloadLink);
        	
            return fwDownloadLink.toString();
        }
        
        /**
         * getLogoSmallUrl and getLogoLargeUrl give null when there are no properties or the logo
         * id is missing.
         */
        public String getLogoSmallUrl()
        {
            String logoId = null;
            if (properties != null)
            {
                logoId = properties.get("CoBrandingLogoSmall");
            }
            if (logoId != null && logoId != "")
            {
                return getDownloadLink(logoId);
            }
            return null;
        }

        public String getLogoLargeUrl()
        {
            String logoId = null;
            if (properties != null)
            {
                logoId = properties.get("CoBrandingLogoLarge");
            }
            if (logoId != null && logoId != "")
            {
                return getDownloadLink(logoId);
            }
            return null;
        }
        
        /**
         * Returns "" rather than null, so the description can be stored directly.
         */
        public String getServerDescription()
        {
            String servDesc = null;
            if (properties != null)
            {
                servDesc = properties.get("ServerDescription");
            }
            
            return servDesc == null ? "" : servDesc;
        }

        public boolean supportsCoBranding()
        {
            return isFeatureEnabled("CoBranding");
        }
        
        /**
         * True only when native streaming is "Yes" and both TranscodedStreamingAvailable and
         * NativeStreamingSuggested are present with another value. A missing key counts as "Yes"
         * there, so Native "Yes", Transcoded "No" and Suggested absent gives false.
         */
        public boolean supportsNativeStreaming()
        {
            return isFeatureEnabled("NativeStreamingAvailable")
                    && isFeatureEnabledByDefault("TranscodedStreamingAvailable") == false
                    && isFeatureEnabledByDefault("NativeStreamingSuggested") == false;
        }
        
        public boolean supportsExtendedResampling()
        {
            return isFeatureEnabled("SupportsExtendedResamplingFactor");
        }

        public boolean supportsNoScaledImages()
        {
            return isFeatureEnabled("SupportNoScaledImages");
        }

        public boolean supportsDirectStreamingLive()
        {
            return isFeatureEnabled("DirectStreamingLive");
        }

        public boolean supportsAccessControl()
        {
            return isFeatureEnabled("SupportsAccessControl");
        }

        /**
         * Missing properties or a missing key count as enabled; only an explicit value other than
         * "Yes" disables.
         */
        private boolean isFeatureEnabledByDefault(String property)
        {
            if (properties != null)
            {
                String enabled = properties.get(property);
                if (enabled != null)
                {
                    return enabled.equals("Yes");
                }
            }

            return true;
        }

        /**
         * Missing properties or a missing key count as disabled; only "Yes" enables.
         */
        private boolean isFeatureEnabled(String property)
        {
            if (properties != null)
            {
                String enabled = properties.get(property);
                if (enabled != null)
                {
                    return enabled.equals("Yes");
                }
            }

            return false;
        }

        public Map<String, String> getProperties()
        {
            return properties;
        }
    }

    /**
     * getPtzControlType mixes these ordinals with the index saved from the PTZSettings array, so
     * both must keep the same order, with BUTTONS at 0.
     */
    public enum PtzControlMode
    {
        BUTTONS,
        SWIPE,
        TAP_AND_HOLD
    }
}
