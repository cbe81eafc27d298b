/*
 * Serves sound files from the app's assets as read-only descriptors through a content provider;
 * every other provider operation does nothing and returns null, zero or false. Only URIs with
 * exactly two path segments, the first being sounds in any case, are served, mapped onto the
 * assets folder path.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SoundAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than r, in any letter case, is refused, so nothing is ever opened for
        // writing.
        if (mode == null || mode.compareToIgnoreCase("r") != 0) {
            throw new FileNotFoundException("Invalid mode: " + mode);
        }

        // PathSegments should be
        // [0] = "sounds"
        // [1] = name of sound file(name can include extension or without)
        List<String> paths = uri.getPathSegments();
        if (paths != null
                && paths.size() == 2
                && paths.get(0).compareToIgnoreCase("sounds") == 0) {

            String path = paths.get(0) + "/" + paths.get(1);
            // If no extension in sound file name, then assume it's .mp3
            if (paths.get(1).indexOf('.') < 0) {
                path += ".mp3";
            }
            try {
                // openFd throws IOException when the asset is absent or cannot be opened as a
                // descriptor. That is rethrown as FileNotFoundException, the only checked
                // exception this method declares.
                return getContext().getAssets().openFd(path);
            }
            catch (IOException e) {
                throw new FileNotFoundException("Cannot open asset: " + path);
            }
        }
        else {
            throw new FileNotFoundException("Invalid Uri: " + uri);
        }
    }
}
