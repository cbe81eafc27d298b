/*
 * Serves app files to other apps through content URIs. getUriForPath canonicalises a file path
 * and, if it lies under the files dir, the cache dir or (API 24+) the exchange directory, builds a
 * content URI under "<package>.fileprovider" with a "files", "cache" or "docs" root. It records
 * that URI against its File in the shared static map. Every provider entry point then resolves the
 * incoming URI through getFile, so only URIs previously issued by getUriForPath can be deleted,
 * typed, opened or queried. Inserts and updates are refused.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExFileProvider extends ContentProvider {

    /**
     * Columns that query returns when the caller passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = new String[]{
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE,
    };

    /**
     * Shared by all provider instances and never pruned, so every URI handed out stays resolvable
     * for the life of the process. Synchronized, since other apps reach the provider on binder
     * threads while the app issues new URIs.
     */
    private static Map<Uri, File> uriToFile = Collections.synchronizedMap(new HashMap<Uri, File>());

    /**
     * Truncates the array to its first newLength entries. query uses this to drop unused slots.
     * newLength must not exceed from.length, or arraycopy throws.
     */
    private static String[] copyStrings(String[] from, int newLength) {

        String[] result = new String[newLength];
        System.arraycopy(from, 0, result, 0, newLength);
        return result;
    }

    private static Object[] copyObjects(Object[] from, int newLength) {

        Object[] result = new Object[newLength];
        System.arraycopy(from, 0, result, 0, newLength);
        return result;
    }

    /**
     * Returns the text after the last dot of the file name. "a.tar.gz" gives "gz", "name." gives
     * "", and a name with no dot or a null file gives null.
     */
    static String getFileExtension(File f) {

        String ext = null;
        if (f != null) {

            int lastDot = f.getName().lastIndexOf('.');
            if (lastDot >= 0)
                ext = f.getName().substring(lastDot + 1);
        }

        return ext;
    }

    /**
     * Looks the URI up by Uri equality in the issued-URI map, never by interpreting its path. Any
     * URI not put there by getUriForPath throws SecurityException.
     */
    private File getFile(Uri uri) {

        File file = uriToFile.get(uri);

        if (file != null)
            ;

        else
            throw new SecurityException("Resolved path jumped beyond configured area");

        return file;
    }

    /**
     * Schemes other than file are returned as parsed, with the scheme lowercased. A file path
     * outside the three roots that does not exist is returned unchanged.
     */
    public static Uri getUriForPath(Context context, String path) {

        String scheme = "";
        Uri fileUri = Uri.parse(path);

        if (fileUri.isAbsolute()) {

            String givenScheme = fileUri.getScheme();
            scheme = givenScheme.toLowerCase(Locale.ROOT);

            if (!givenScheme.equals(scheme))
                fileUri = fileUri.buildUpon().scheme(scheme).build();
        }

        // A bare path such as "/data/x" has no scheme, so scheme stays "" and the leading slash
        // admits it instead.
        if ("file".compareToIgnoreCase(scheme) == 0
                || path.startsWith("/")) {

            final String filePath = fileUri.getPath();
            final String authority = context.getPackageName() + ".fileprovider";

            try {

                String relativePath = null;
                // Canonical paths resolve symlinks and "..", so a path that leaves a root through
                // ".." no longer carries that root's prefix.
                final String filesCanonicalPath = context.getFilesDir().getCanonicalPath();
                final String cacheCanonicalPath = context.getCacheDir().getCanonicalPath();
                final String exchangePath = Utils.getExchangeDirectory();

                File file = new File(filePath);
                String locFileCanonicalPath = file.getCanonicalPath();

                // Example: with files dir "/d/files" and file "/d/files/a/b.txt", the relative
                // path is "files" + "/a/b.txt" = "files/a/b.txt".
                if (locFileCanonicalPath.startsWith(filesCanonicalPath)) {

                    relativePath =
                            "files" + locFileCanonicalPath.substring(filesCanonicalPath.length());

                } else if (locFileCanonicalPath.startsWith(cacheCanonicalPath)) {

                    relativePath =
                            "cache" + locFileCanonicalPath.substring(cacheCanonicalPath.length());

                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                        && exchangePath != null
                        && locFileCanonicalPath.startsWith(exchangePath)) {

                    // This root is considered only on API 24 and above and only when
                    // Utils.getExchangeDirectory returns non-null.
                    relativePath =
                            "docs" + locFileCanonicalPath.substring(exchangePath.length());
                }

                // The file recorded is the File built from the uncanonicalised path, while the URI
                // path comes from the canonical one.
                if (relativePath != null) {

                    final Uri contentUri = new Uri.Builder()
                            .scheme("content")
                            .authority(authority)
                            .encodedPath(relativePath)
                            .build();

                    // remember which file this content uri serves
                    uriToFile.put(contentUri, file);
                    fileUri = contentUri;

                } else if (file.isFile() || file.isDirectory()) {

                    fileUri = Uri.fromFile(file);
                }

            } catch (IOException e) {

                // An IOException from canonicalisation becomes an unchecked
                // IllegalArgumentException that carries the path.
                throw new IllegalArgumentException("Failed to resolve canonical path for "
                        + filePath);
            }
        }

        return fileUri;
    }

    /**
     * Runs when the platform attaches the provider and rejects its manifest setup before any
     * request arrives.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {

        super.attachInfo(context, info);

        // Refusing exported mode means other apps reach files only through URIs they were granted.
        if (info.exported)
            throw new SecurityException("Provider must not be exported");

        // Without grantUriPermissions, per-URI grants could not be issued, so no external app
        // could open anything.
        if (!info.grantUriPermissions)
            throw new SecurityException("Provider must grant uri permissions");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Returns 1 if File.delete succeeded and 0 otherwise. The map entry stays, so a later open
        // of the same URI finds a missing file.
        return getFile(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {

        // getFile throws first for unknown URIs, so type lookup happens only for issued ones.
        String type = null;
        final String ext = getFileExtension(getFile(uri));
        if (ext != null) {

            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }

        // Falls back when the name has no extension or MimeTypeMap does not know it.
        if (type == null)
            type = "application/octet-stream";

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        final File file = getFile(uri);

        // Every write mode includes MODE_CREATE, so a missing file is created. "w" and "wt" both
        // truncate, while "rw" keeps the existing content. Any other string, such as "rwa",
        // throws.
        final int mask;
        if ("r".equals(mode))
            mask = ParcelFileDescriptor.MODE_READ_ONLY;
        else if ("w".equals(mode) || "wt".equals(mode))
        {
            mask = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        else if ("wa".equals(mode))
        {
            mask = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
        }
        else if ("rw".equals(mode))
            mask = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        else if ("rwt".equals(mode))
        {
            mask = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        else
            throw new IllegalArgumentException("Invalid mode: " + mode);

        return ParcelFileDescriptor.open(file, mask);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // Builds a single-row cursor holding only the recognised columns, in the caller's order.
        // Unknown names are skipped and i counts only the matches. For example, {size, "_id",
        // display_name} yields columns {size, display_name}.
        File file = getFile(uri);

        // A null projection means the two default columns. An empty projection yields a one-row
        // cursor with no columns.
        if (projection == null)
            projection = DEFAULT_PROJECTION;

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];

        int i = 0;
        for (String col : projection) {

            if (Document.COLUMN_DISPLAY_NAME.equals(col)) {

                cols[i] = Document.COLUMN_DISPLAY_NAME;
                values[i++] = file.getName();

            } else if (Document.COLUMN_SIZE.equals(col)) {

                cols[i] = Document.COLUMN_SIZE;
                values[i++] = file.length();
            }
        }

        // Trims both arrays to i so the cursor's column count equals the row length that addRow
        // requires.
        cols = copyStrings(cols, i);
        values = copyObjects(values, i);

        // The initial capacity of 1 matches the single row added.
        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {

        throw new UnsupportedOperationException("No external updates");
    }
}
