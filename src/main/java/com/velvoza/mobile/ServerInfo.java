/*
 * Models one stored server row: identity, credentials, two bit-flag sets, push data, a JSON object
 * of per-server settings, and a list of ServerAddress entries, each a host with an http and an
 * https port. The row constructor decodes the stored address string and getAddress encodes it
 * again, so ServerStore round-trips through these two methods. Requests go to the last login URL
 * once setConnectionInfo has set it. Before that they go to the first address, built with https or
 * http according to flag 0x10. Per-server settings live in extraData, which is created lazily and
 * which ServerStore writes as a JSON string.
 */
package com.velvoza.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored server: a row of ServerStore. Server flags: 1 saved credentials, 2 auto login
 * (default star), 4 auto scaling, 0x10 secure connection, 0x40 automatic connection. Push flags,
 * read and written by hasFlag/setFlag: 1 push off, 2 registered with the push service, 4 alarms
 * off, 8 my alarms only, 0x20 access requests off. The server's GUID is the push device id.
 */
public class ServerInfo {
    /**
     * Stays -1 until ServerStore.addServer assigns a row id; saveServer treats any negative id as
     * a row that still has to be inserted.
     */
    private long id = -1;
    private String name = "";
    private String description = "";
    private String username = "";
    private String password = "";
    private int flags;
    private int pushFlags;
    private String pushToken = "";
    private String serverId = "";
    /**
     * May be null for a new server or for unreadable stored JSON; extra() creates it on first
     * access to any setting.
     */
    private JSONObject extraData;
    private String label = "";
    private String secret = "";
    private String cloudId = "";
    /**
     * The demo row inserted by ServerStore's Helper.onCreate has this set. ServerStore.toValues
     * never writes it, so saves keep the stored value.
     */
    private boolean fixed;
    private ArrayList<ServerAddress> addresses = new ArrayList<ServerAddress>();
    /** The URL that the last login reached, e.g. "https://host:8082/"; null before a login. */
    private String connectionInfo;

    /** A server added by its id through the push gateway: its connections are URLs. */
    public ServerInfo(String udn, String name, String user, List<String> connections) {
        this.serverId = udn;
        // The server's id doubles as its cloud id, so isCloud (and isAddressBookEnabled) is true
        // whenever udn is non-empty.
        this.cloudId = udn;
        this.name = name;
        this.username = user;
        // Flags 4 turns on auto scaling alone: credentials are not kept (resetState clears them)
        // and the server is not marked for auto login.
        this.flags = 4;
        this.addresses = parseAddresses(connections);
    }

    public ServerInfo(long id, String name, String address, String username, String password, int flags,
                      String pushToken, String deviceId, JSONObject extraData, String label, String secret,
                      int pushFlags, String cloudId) {
        this.id = id;
        this.name = name;
        // A stored entry whose port field is not numeric makes this constructor throw
        // NumberFormatException.
        this.addresses = decodeAddresses(address);
        this.username = username;
        this.password = password;
        this.flags = flags;
        this.pushToken = pushToken;
        this.serverId = deviceId;
        this.extraData = extraData;
        this.label = label;
        this.secret = secret;
        this.pushFlags = pushFlags;
        this.cloudId = cloudId;
    }

    public long getId() { return id; }
    /**
     * Package-private because ServerStore sets the id after it inserts the row.
     */
    void setId(long id) { this.id = id; }
    /** The row id; AccessControlFragment hands it to MainApplication.setTimeStamp. */
    public long getTimeStamp() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public void setCredentials(String username, String password) { this.username = username; this.password = password; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public int getPushFlags() { return pushFlags; }
    public String getPushToken() { return pushToken; }
    public String getServerId() { return serverId; }
    public String getUuid() { return serverId; }
    public String getDeviceId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public JSONObject getExtraData() { return extraData; }
    public String getLabel() { return label; }
    public String getSecret() { return secret; }
    public String getCloudId() { return cloudId; }
    public boolean isFixed() { return fixed; }
    void setFixed(boolean fixed) { this.fixed = fixed; }
    public boolean isDemoServer() { return fixed; }

    /**
     * True only when every bit of flag is set; for example, hasFlag(3) with pushFlags 2 is false.
     */
    public boolean hasFlag(int flag) { return (pushFlags & flag) == flag; }

    public void setFlag(int flag, boolean on) {
        // Sets or clears the given bits and leaves the rest alone; for example, pushFlags 5 with
        // setFlag(4, false) becomes 1.
        pushFlags = on ? pushFlags | flag : pushFlags & ~flag;
    }

    public boolean isDefault() { return (flags & 2) != 0; }
    public boolean isEnabled() { return (flags & 0x40) != 0; }
    public boolean isCloud() { return cloudId != null && !cloudId.isEmpty(); }
    public boolean isAddressBookEnabled() { return isCloud(); }
    /**
     * Push flag 1 means push is off, so push counts as enabled while that bit is clear.
     */
    public boolean isPushEnabled() { return (pushFlags & 1) == 0; }
    public boolean isPushRegistrationEnabled() { return isPushEnabled(); }
    public boolean supportsPushRegistration() { return isPushEnabled() && serverId != null && !serverId.isEmpty(); }
    /**
     * Needs both the registered bit 2 and push enabled; for example, pushFlags 3 gives false.
     */
    public boolean isRegisteredForPush() { return hasFlag(2) && isPushEnabled(); }
    public boolean hasCredentials() { return username != null && !username.isEmpty(); }
    public boolean hasToken() { return secret != null && !secret.isEmpty(); }

    /** Forgets credentials typed for one login when the server does not keep them (flag 1). */
    public void resetState() {
        // With flags 4 both fields are cleared, while flags 5 (bit 1 set) keeps them.
        if ((flags & 1) == 0) {
            username = "";
            password = "";
        }
    }

    /** Secure when the last login used https, before any login when flag 0x10 is set. */
    public boolean isSecure() {
        // A recorded login URL decides the result ahead of flag 0x10, so a server flagged secure
        // that was reached over http reports false.
        if (connectionInfo != null) return connectionInfo.startsWith("https");
        return (flags & 0x10) != 0;
    }

    public boolean isValid() {
        if (name == null || name.isEmpty()) return false;
        for (ServerAddress a : addresses) {
            // A server is valid when it has a name and at least one address has a non-empty host
            // and can build a URL for either scheme.
            if (a.getHost() != null && !a.getHost().isEmpty() && (a.buildUrl(false) != null || a.buildUrl(true) != null))
                return true;
        }
        return false;
    }

    public String getUrl() {
        if (addresses.isEmpty()) return "";
        ServerAddress a = addresses.get(0);
        // Tries the preferred scheme first, then the other one when buildUrl returns null. The
        // result is "" when there are no addresses or neither scheme builds.
        String url = a.buildUrl(isSecure());
        if (url == null) url = a.buildUrl(!isSecure());
        return url == null ? "" : url;
    }

    public void setConnectionInfo(String url) { connectionInfo = url; }
    public String getServerUrl() { return connectionInfo != null ? connectionInfo : getUrl(); }

    public String getHost() {
        try {
            // An empty or malformed URL throws MalformedURLException here, and the catch falls
            // back to the first stored host, or null when there is none.
            return new URL(getServerUrl()).getHost();
        } catch (Exception e) {
            return addresses.isEmpty() ? null : addresses.get(0).getHost();
        }
    }

    public int getPort() {
        try {
            // URL.getPort gives -1 for a URL without an explicit port; 0 is returned only when the
            // URL cannot be parsed.
            return new URL(getServerUrl()).getPort();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Logo names are keyed by the row id, so a server that has not been saved yields
     * "logo_small_-1.png".
     */
    public String getSmallLogoFileName() { return "logo_small_" + id + ".png"; }
    public String getLargeLogoFileName() { return "logo_large_" + id + ".png"; }

    /** The stored form of getConnectionMethods: "host,httpPort,httpsPort" entries joined by ";". */
    public String getAddress() {
        StringBuilder sb = new StringBuilder();
        for (ServerAddress a : addresses) {
            if (sb.length() > 0) sb.append(';');
            sb.append(a.getHost()).append(',').append(a.getHttpPort()).append(',').append(a.getHttpsPort());
        }
        return sb.toString();
    }

    /**
     * Entries with other than three fields are skipped, and the -1 split limit keeps empty
     * trailing fields. A non-numeric or empty port throws NumberFormatException to the caller.
     */
    private static ArrayList<ServerAddress> decodeAddresses(String address) {
        ArrayList<ServerAddress> list = new ArrayList<ServerAddress>();
        if (address == null || address.isEmpty()) return list;
        for (String entry : address.split(";")) {
            String[] p = entry.split(",", -1);
            if (p.length == 3) list.add(new ServerAddress(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2])));
        }
        return list;
    }

    /**
     * Returns the live list, so changes through it go straight into this server and reach the
     * database on the next save.
     */
    public ArrayList<ServerAddress> getConnectionMethods() { return addresses; }
    public Collection<ServerAddress> getEntries() { return addresses; }
    public void setConnectionMethods(ArrayList<ServerAddress> methods) { addresses = methods; }
    public void setAddresses(ArrayList<ServerAddress> methods) { addresses = methods; }
    public void addAddress(ServerAddress address) { addresses.add(address); }
    /**
     * Throws IndexOutOfBoundsException when position is not an existing index.
     */
    public void setAddress(int position, ServerAddress address) { addresses.set(position, address); }

    public void setServerAddress(ServerAddress address) {
        // Replaces the list with a new one, so lists obtained earlier from getConnectionMethods
        // are no longer this server's addresses.
        addresses = new ArrayList<ServerAddress>();
        addresses.add(address);
    }

    /** Takes the name and the addresses found by discovery; keeps the rest of the stored row. */
    public void mergeFrom(ServerInfo other) {
        name = other.name;
        // An empty discovery result keeps the stored addresses; otherwise the other server's list
        // object itself is shared, not copied.
        if (!other.addresses.isEmpty()) addresses = other.addresses;
    }

    /**
     * Turns connection URLs ("http://host:8081/", "https://host:8082/") into addresses; an http and
     * an https URL of one host make one address.
     */
    public static ArrayList<ServerAddress> parseAddresses(List<String> urls) {
        ArrayList<ServerAddress> list = new ArrayList<ServerAddress>();
        if (urls == null) return list;
        for (String s : urls) {
            try {
                // A null entry throws NullPointerException, which this catch does not handle; an
                // unknown protocol is caught as MalformedURLException and only logged.
                URL url = new URL(s.trim());
                boolean https = "https".equalsIgnoreCase(url.getProtocol());
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                ServerAddress found = null;
                for (ServerAddress a : list) {
                    // Hosts match without regard to case, so "H" and "h" fill the same address.
                    if (a.getHost().equalsIgnoreCase(url.getHost())) found = a;
                }
                if (found == null) {
                    // -1 marks a scheme that no URL has supplied yet for this host.
                    found = new ServerAddress(url.getHost(), -1, -1);
                    list.add(found);
                }
                if (https) found.setHttpsPort(port); else found.setHttpPort(port);
            } catch (java.net.MalformedURLException e) {
                Logger.warn("ServerInfo", "Bad connection URL: " + s);
            }
        }
        return list;
    }

    /**
     * Asks the server at url (its address plus the communication alias) for its connection URLs:
     * a GET that answers a JSON array of URLs. Returns null when the server cannot be asked.
     */
    public static ArrayList<ServerAddress> fetchAddresses(String url) {
        if (url == null) return null;
        HttpURLConnection conn = null;
        try {
            // Blocks the calling thread for up to two 5-second timeouts. On the Android main
            // thread the request throws NetworkOnMainThreadException, which the catch turns into
            // null.
            conn = (HttpURLConnection) new URL(url + "/Addresses").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200, redirects included, counts as unreachable.
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            List<String> urls = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) urls.add(array.getString(i));
            // An empty array gives an empty list, not null, so callers can tell "no addresses"
            // from "could not ask".
            return parseAddresses(urls);
        } catch (Exception e) {
            Logger.warn("ServerInfo", "Cannot fetch addresses from " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Per-server settings kept in extraData.

    private JSONObject extra() {
        // Creates the object on first use, so after any getter has run, getExtraData is no longer
        // null.
        if (extraData == null) extraData = new JSONObject();
        return extraData;
    }

    private void putExtra(String key, Object value) {
        try {
            extra().put(key, value);
        } catch (JSONException e) {
            // If put fails, the setting is not stored and the previous value stays.
            e.printStackTrace();
        }
    }

    public AlarmFilter getAlarmFilter() {
        // Returns null when the key is missing, which selects a default AlarmFilter.
        String json = extra().optString("AlarmFilter", null);
        return json == null ? new AlarmFilter() : new AlarmFilter(json);
    }

    public void setAlarmFilter(AlarmFilter filter) { putExtra("AlarmFilter", filter.toJson()); }

    public AcEventFilter getAcEventFilter() {
        String json = extra().optString("AcEventFilter", null);
        return json == null ? new AcEventFilter() : new AcEventFilter(json);
    }

    public void setAcEventFilter(AcEventFilter filter) { putExtra("AcEventFilter", filter.toJson()); }

    /**
     * Replaces the whole exclusion list with a snapshot of the collection as it is now.
     */
    public void setExcludedCameras(Collection<String> excluded) { putExtra("ExcludedCameras", new JSONArray(excluded)); }

    public boolean isCameraIncluded(String cameraId) {
        JSONArray excluded = extra().optJSONArray("ExcludedCameras");
        // With no list stored, every camera counts as included.
        if (excluded == null) return true;
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < excluded.length(); i++) set.add(excluded.optString(i));
        return !set.contains(cameraId);
    }

    public String getRecentUsersSetting() { return extra().optString("RecentUsers", ""); }
    public void setRecentUsers(String users) { putExtra("RecentUsers", users); }

    /**
     * True when any bit of option is set, unlike hasFlag, which needs all of them; for example,
     * stored options 4 with hasOption(6) gives true.
     */
    public boolean hasOption(int option) { return (extra().optInt("Options", 0) & option) != 0; }

    public void setOption(int option, boolean on) {
        int options = extra().optInt("Options", 0);
        // For example, options 5 with setOption(1, false) stores 4.
        putExtra("Options", on ? options | option : options & ~option);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerInfo)) return false;
        ServerInfo s = (ServerInfo) o;
        // Ignores extraData, tokens, description, label, secret, server id and cloud id; addresses
        // are compared in their encoded form.
        return id == s.id && flags == s.flags && pushFlags == s.pushFlags && Objects.equals(name, s.name)
                && Objects.equals(username, s.username) && Objects.equals(password, s.password)
                && getAddress().equals(s.getAddress());
    }

    @Override
    public int hashCode() { return (int) id; }

    @Override
    public String toString() { return "ServerInfo[" + id + " " + name + " " + getAddress() + "]"; }
}
