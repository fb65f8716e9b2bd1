/*
 * Holds the fields of one push message's data map and turns them into a notification title and the
 * extras for the activity it opens. The map constructor copies known keys and splits the bracketed
 * title_loc_args string into separate arguments. localizeTitle then replaces titleLocKey with
 * display text built from string resources, a stored server's name, or those arguments. It must
 * run before getTitleLocKey is read as a title, and toBundle carries eventId under the alarmId
 * key.
 */
package com.velvoza.mobile.pushnotifications;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MilestonePushMessage {
    private String subtitle = null;
    private String eventId = null;
    private String sourceType = null;
    private String titleLocKey = null;
    private String[] titleLocArgs = null;
    private String serverId = null;
    private String sound = null;
    private String vibrate = null;

    public MilestonePushMessage() {
        super();
    }

    /**
     * Keys missing from the map leave their field null; present keys are copied as given,
     * including empty strings.
     */
    public MilestonePushMessage(Map<String, String> data) {
        super();

        if (data.containsKey("subtitle")) {
            subtitle = data.get("subtitle");
        }

        if (data.containsKey("eventId")) {
            eventId = data.get("eventId");
        }

        if (data.containsKey("sourceType")) {
            sourceType = data.get("sourceType");
        }

        if (data.containsKey("title_loc_key")) {
            titleLocKey = data.get("title_loc_key");
        }

        if (data.containsKey("sound")) {
            sound = data.get("sound");
        }

        if (data.containsKey("vibrate")) {
            vibrate = data.get("vibrate");
        }

        if (data.containsKey("title_loc_args")) {
            // Strip the surrounding brackets, then the quotes around each argument
            String args = data.get("title_loc_args");
            // Worked example: "[\"a\",\"b\"]" loses its outer characters to give "\"a\",\"b\"",
            // the comma split gives two parts, and the loop strips each part's quotes to give a
            // and b. The value needs at least two characters or substring throws.
            args = args.substring(1, args.length() - 1);
            String[] argsArray = args.split(",");
            titleLocArgs = new String[argsArray.length];
            int i = 0;
            for (String arg : argsArray) {
                // Parts of one character or fewer are skipped without advancing i, so the array
                // keeps its full length with null entries at its end.
                if (arg.length() > 1) {
                    titleLocArgs[i++] = arg.substring(1, arg.length() - 1);
                }
            }
        }

        if (data.containsKey("serverId")) {
            serverId = data.get("serverId");
        }
    }

    public String getSound() {
        return sound;
    }

    public String getVibrate() {
        return vibrate;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setTitleLocKey(String key) {
        this.titleLocKey = key;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setTitleLocArgs(String[] args) {
        this.titleLocArgs = args;
    }

    public String getServerId() {
        return serverId;
    }

    public String getTitleLocKey() {
        return titleLocKey;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * Resolves titleLocKey as a string resource name; when none exists getIdentifier returns 0 and
     * the key is left as it is. After a match titleLocKey holds display text, not a key, so a
     * second call would look up that text as a resource name.
     */
    public void localizeTitle(Context context) {
        int messageKey = context.getResources().getIdentifier(titleLocKey, "string", context.getPackageName());
        if (messageKey != 0) {
            String format = context.getString(messageKey);

            boolean serverNameFound = false;
            // Keys starting with SYSTEM_ first try a "_DETAILS" variant formatted with the name of
            // the server whose uuid is serverId; the cursor and store are closed whether or not a
            // server was found.
            if (titleLocKey.startsWith("SYSTEM_")) {

                ServerStore store = new ServerStore(context);
                Cursor cursor = store.findServersByUuid(serverId);
                if (cursor.getCount() > 0) {
                    ServerInfo serverInfo = store.readServer(cursor);
                    String systemMessageKey = titleLocKey + "_DETAILS";
                    int messageKeyWithDetails = context.getResources().getIdentifier(systemMessageKey, "string", context.getPackageName());
                    if (messageKeyWithDetails != 0) {
                        titleLocKey = String.format(context.getString(messageKeyWithDetails), serverInfo.getName());
                        serverNameFound = true;
                    }
                }

                cursor.close();
                store.close();
            }

            // When the server path set no title, arguments come from titleLocArgs, and each passes
            // through MainApplication.localizeAlarm before filling the format's placeholders.
            if (!serverNameFound) {
                String[] args = null;
                // A single argument is parsed as a JSON array string, so "[\"a\",\"b\"]" gives two
                // arguments. If parsing fails, the single argument is used as it is.
                if(titleLocArgs != null && titleLocArgs.length == 1 && titleLocArgs[0]!= null) {
                    try {
                        JSONArray titleLocArgsParser = new JSONArray(titleLocArgs[0]);
                        args = new String[titleLocArgsParser.length()];
                        for (int i = 0; i < titleLocArgsParser.length(); i++) {
                            args[i] = titleLocArgsParser.getString(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        args = titleLocArgs;
                    }
                } else {
                    if (titleLocArgs != null && titleLocArgs instanceof String[]) {
                        args = titleLocArgs;
                    }
                }
                // With no arguments the resource text is used unformatted, so any placeholders in
                // it stay literal.
                if (args == null) {
                    titleLocKey = format;
                } else {
                    for (int index = 0; index < args.length; index++) {
                        args[index] = MainApplication.localizeAlarm(context.getApplicationContext(), args[index]);
                    }
                    titleLocKey = String.format(format, (Object[]) args);
                }
            }
        }
    }

    /**
     * Only three fields go in; the event id is stored under alarmId, the extra
     * AlarmDetailsActivity reads.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putString("alarmId", eventId);
        bundle.putString("serverId", serverId);
        bundle.putString("sourceType", sourceType);

        return bundle;
    }
}
