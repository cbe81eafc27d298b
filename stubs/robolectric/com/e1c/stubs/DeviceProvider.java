// Stand-in for the device's own providers (contacts, calendar, call log, SMS, MMS), which Robolectric
// lacks: a plain in-memory SQLite store. Each URI path is a table (a trailing number picks the row by
// _id); columns appear as rows and selections name them. Rows a run gives through insert and every
// write are kept; a row's "_data" file is served as the row's content, as the device's providers do.
package com.e1c.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceProvider extends ContentProvider {

    private static final Pattern MISSING = Pattern.compile("(?:no such column: |has no column named )\"?([\\w.]+)");

    private SQLiteDatabase db;

    /** Registers an empty store for each authority (e.g. "com.android.contacts", "sms"). */
    public static void register(String... authorities) {
        for (String authority : authorities)
            Robolectric.setupContentProvider(DeviceProvider.class, authority);
    }

    /** Gives the store a row: column, value, column, value... Returns the new row's URI. */
    public static Uri give(String uri, Object... row) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < row.length; i += 2) {
            Object value = row[i + 1];
            if (value instanceof Number)
                values.put((String) row[i], ((Number) value).longValue());
            else if (value instanceof byte[])
                values.put((String) row[i], (byte[]) value);
            else
                values.put((String) row[i], value == null ? null : value.toString());
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
    }

    /** The rows that match, in _id order, each as its columns' values joined by "|". */
    public static List<String> rows(String uri, String selection, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(uri), columns, selection, null, "_id")) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++)
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static boolean hasId(Uri uri) {
        List<String> path = uri.getPathSegments();
        return !path.isEmpty() && path.get(path.size() - 1).matches("\\d+");
    }

    private String table(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
        if (hasId(uri))
            path = path.substring(0, Math.max(0, path.lastIndexOf('/')));
        String name = "\"" + (path.isEmpty() ? uri.getAuthority() : path) + "\"";
        // Any path gets a table, whereas a device's provider serves only its own fixed URIs.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return name;
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri))
            return selection;
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    // The selection's arguments, after the row's _id when the uri picks a row.
    private static String[] whereArgs(Uri uri, String[] args) {
        if (!hasId(uri))
            return args;
        List<String> all = new ArrayList<>();
        all.add(String.valueOf(ContentUris.parseId(uri)));
        if (args != null)
            all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    private interface Statement<T> {
        T run();
    }

    // Runs a statement, adding each column it names that the table doesn't have yet.
    private <T> T withColumns(String table, Statement<T> statement) {
        while (true) {
            try {
                return statement.run();
            } catch (SQLiteException e) {
                Matcher missing = MISSING.matcher(String.valueOf(e.getMessage()));
                if (!missing.find())
                    throw e;
                // A column a statement names is added on the spot, whereas the device's providers
                // have a fixed set of columns.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + missing.group(1) + "\"");
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        return withColumns(table, () -> {
            Cursor cursor = db.query(table, projection, where(uri, selection), whereArgs(uri, args), null, null, sortOrder);
            cursor.getCount();
            return cursor;
        });
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        for (String key : values.keySet()) {
            Object value = values.get(key);
            String type = value instanceof String ? "TEXT" : value instanceof byte[] ? "BLOB"
                    : value instanceof Float || value instanceof Double ? "REAL" : value == null ? "" : "INTEGER";
            try {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\" " + type);
            } catch (SQLiteException alreadyThere) {
            }
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        return withColumns(table, () -> db.update(table, values, where(uri, selection), whereArgs(uri, args)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        return withColumns(table, () -> db.delete(table, where(uri, selection), whereArgs(uri, args)));
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, whereas the device's providers give a MIME type for the URIs they
        // serve.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }
}
