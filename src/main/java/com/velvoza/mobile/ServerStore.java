/*
 * Keeps the servers in one SQLite table whose columns map one to one onto ServerInfo fields. The
 * database opens lazily on first use and reopens after close. toValues and readServer are the two
 * conversions, and fixed is written only at creation, so saves never change it. Cursors returned
 * by getAllServersCursor, getFilteredCursor, findServersByUuid and getServerUuids belong to the
 * caller, who must close them. Methods that return objects close their own cursors.
 */
package com.velvoza.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored servers, one SQLite row each. Column 0 of every cursor is the row id ("_id"), which
 * ConnectionManager uses as the connection id. A new database gets the demo server (a fixed row)
 * when R.bool.oem_enable_demo_server is set. Writes go to the database at once.
 */
public class ServerStore {
    /**
     * The raw SQL in clearDefaultServer, getLastServerId and hasServers spells the table name out,
     * so renaming it means changing those strings too.
     */
    private static final String TABLE = "servers";
    /**
     * readServer looks columns up by name, so order matters only for the _id-in-column-0 rule that
     * cursor users rely on.
     */
    private static final String[] COLUMNS = {"_id", "name", "description", "address", "username", "password",
            "flags", "push_flags", "push_token", "server_id", "extra", "label", "secret", "cloud_id", "fixed"};

    private final Context context;
    private Helper helper;
    private SQLiteDatabase db;

    private static class Helper extends SQLiteOpenHelper {
        private final Context context;

        Helper(Context context) {
            // onUpgrade does nothing, so raising this version number leaves an existing table
            // exactly as it is.
            super(context, "servers.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE servers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT,"
                    + " address TEXT, username TEXT, password TEXT, flags INTEGER, push_flags INTEGER, push_token TEXT,"
                    + " server_id TEXT, extra TEXT, label TEXT, secret TEXT, cloud_id TEXT, fixed INTEGER DEFAULT 0)");
            if (context.getResources().getBoolean(R.bool.oem_enable_demo_server)) {
                // Flags 1 | 4 mean saved credentials and auto scaling without auto login (2), so
                // getAllServers never returns this row. The id -1 is not stored, because toValues
                // leaves out _id.
                ServerInfo demo = new ServerInfo(-1, context.getString(R.string.demo_server_name), "", context.getString(R.string.demo_server_user),
                        context.getString(R.string.demo_server_password), 1 | 4, "", "", null, "", "", 0, "");
                demo.setServerAddress(new ServerAddress(context.getString(R.string.demo_server_host),
                        context.getResources().getInteger(R.integer.demo_server_port), -1));
                ContentValues values = toValues(demo);
                // Marks the demo row so that hasServers and getFilteredCursor skip it.
                values.put("fixed", 1);
                db.insert(TABLE, null, values);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public ServerStore(Context context) {
        // Keeps the application context so the store never holds on to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void open() {
        db();
    }

    private SQLiteDatabase db() {
        // Also reopens after close(), which sets db to null.
        if (db == null || !db.isOpen()) {
            if (helper == null) helper = new Helper(context);
            // May create the database file and run onCreate on the calling thread.
            db = helper.getWritableDatabase();
        }
        return db;
    }

    public void close() {
        // Keeps the helper, so the next db() call reopens through the same helper.
        if (helper != null) helper.close();
        db = null;
    }

    /**
     * Leaves out _id, so inserts get a fresh autoincrement id, and leaves out fixed, so updates
     * never change it.
     */
    private static ContentValues toValues(ServerInfo s) {
        ContentValues v = new ContentValues();
        v.put("name", s.getName());
        v.put("description", s.getDescription());
        v.put("address", s.getAddress());
        v.put("username", s.getUsername());
        v.put("password", s.getPassword());
        v.put("flags", s.getFlags());
        v.put("push_flags", s.getPushFlags());
        v.put("push_token", s.getPushToken());
        v.put("server_id", s.getServerId());
        v.put("extra", s.getExtraData() == null ? null : s.getExtraData().toString());
        v.put("label", s.getLabel());
        v.put("secret", s.getSecret());
        v.put("cloud_id", s.getCloudId());
        return v;
    }

    /** Adds a new row; the server gets its row id. */
    public long addServer(ServerInfo server) {
        // insert returns -1 on failure; the server then keeps id -1, and a later saveServer tries
        // to insert it again.
        long id = db().insert(TABLE, null, toValues(server));
        server.setId(id);
        return id;
    }

    /** Adds the server when it has no row yet, otherwise updates its row. Returns the row id. */
    public long saveServer(ServerInfo server) {
        // A negative id, or an id whose row has been deleted, leads to an insert with a new id;
        // for example, a server read with id 7 after row 7 was deleted is saved under a new id.
        if (server.getId() < 0 || findServer(server.getId()) == null) return addServer(server);
        updateServer(server);
        return server.getId();
    }

    public void updateServer(ServerInfo server) {
        // An id with no row updates nothing, and nothing reports it.
        db().update(TABLE, toValues(server), "_id = ?", new String[]{Long.toString(server.getId())});
    }

    public void deleteServer(long id) {
        db().delete(TABLE, "_id = ?", new String[]{Long.toString(id)});
    }

    /** Takes the auto-login flag (2) from every server. */
    public void clearDefaultServer() {
        // Clears bit 2 in every row, the demo row included; ServerInfo objects already in memory
        // keep their old flags.
        db().execSQL("UPDATE servers SET flags = flags & ~2");
    }

    public ServerInfo findServer(long id) {
        Cursor c = db().query(TABLE, COLUMNS, "_id = ?", new String[]{Long.toString(id)}, null, null, null);
        try {
            return c.moveToFirst() ? readServer(c) : null;
        } finally {
            c.close();
        }
    }

    /** The servers marked for auto login (flag 2), which the start screen connects to. */
    public Collection<ServerInfo> getAllServers() {
        ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
        // SQLite evaluates the bit test, and rows come back in insertion (id) order.
        Cursor c = db().query(TABLE, COLUMNS, "(flags & 2) != 0", null, null, null, "_id");
        try {
            while (c.moveToNext()) list.add(readServer(c));
        } finally {
            c.close();
        }
        return list;
    }

    /** The highest row id, -1 when nothing is stored. */
    public long getLastServerId() {
        Cursor c = db().rawQuery("SELECT MAX(_id) FROM servers", null);
        try {
            // MAX over an empty table returns one NULL row, which isNull turns into -1. Deleting
            // the newest row lowers this value even though autoincrement never reuses the id.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** True when a server other than the demo server is stored. */
    public boolean hasServers() {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM servers WHERE fixed = 0", null);
        try {
            // COUNT always returns one row, so moveToFirst fails only on a database error.
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }

    public Cursor getAllServersCursor() {
        return db().query(TABLE, COLUMNS, null, null, null, null, "_id");
    }

    /** All servers but the demo server. */
    public Cursor getFilteredCursor() {
        return db().query(TABLE, COLUMNS, "fixed = 0", null, null, null, "_id");
    }

    public Cursor findServersByUuid(String uuid) {
        // COLLATE NOCASE makes the id match whatever its case.
        return db().query(TABLE, COLUMNS, "server_id = ? COLLATE NOCASE", new String[]{uuid}, null, null, "_id");
    }

    /** Column 0: the GUID of each stored server. */
    public Cursor getServerUuids() {
        // Includes the demo row, whose server_id is the empty string.
        return db().query(TABLE, new String[]{"server_id"}, null, null, null, null, null);
    }

    /** Reads the row at the cursor's position; a cursor before its first row is moved there. */
    public ServerInfo readServer(Cursor c) {
        // An empty cursor stays without a row, and the first getString then throws.
        if (c.isBeforeFirst()) c.moveToFirst();
        JSONObject extra = null;
        String json = c.getString(c.getColumnIndexOrThrow("extra"));
        // A stored string that cannot be parsed leaves extra null, so every per-server setting
        // falls back to its default.
        if (json != null) {
            try {
                extra = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ServerInfo s = new ServerInfo(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("address")), c.getString(c.getColumnIndexOrThrow("username")),
                c.getString(c.getColumnIndexOrThrow("password")), c.getInt(c.getColumnIndexOrThrow("flags")),
                c.getString(c.getColumnIndexOrThrow("push_token")), c.getString(c.getColumnIndexOrThrow("server_id")), extra,
                c.getString(c.getColumnIndexOrThrow("label")), c.getString(c.getColumnIndexOrThrow("secret")),
                c.getInt(c.getColumnIndexOrThrow("push_flags")), c.getString(c.getColumnIndexOrThrow("cloud_id")));
        // Goes through setDescription so that a NULL column becomes "".
        s.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
        s.setFixed(c.getInt(c.getColumnIndexOrThrow("fixed")) != 0);
        return s;
    }
}
