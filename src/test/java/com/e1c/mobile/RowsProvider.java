/*
 * A content provider that stands in for another app's data in tests. Every query returns the one
 * shared static cursor, whatever its arguments, and each queried or deleted URI is recorded in a
 * static list for the test to inspect.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

// Another app's provider: answers every query with `rows` and records the queried uris and deletions.
public class RowsProvider extends ContentProvider {

    /**
     * Set by the test before querying. The same cursor object is returned for every query, and
     * null if never set.
     */
    static MatrixCursor rows;
    static final List<Uri> queried = new ArrayList<>();
    static final List<Uri> deleted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // Clears the records whenever a provider instance is created, so they only reflect calls
        // made after that.
        queried.clear();
        deleted.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        queried.add(uri);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        deleted.add(uri);
        // Reports one deleted row for every call, without changing rows.
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
