/*
 * Serves media from the main expansion file through a content URI, so that players that take a URI
 * can read files that have no path of their own. Only reads are handled: the URI path, minus its
 * leading slash, is handed to Utilities.getAssetPackMedia, and a missing entry becomes
 * FileNotFoundException. The query, insert, delete and update methods change nothing and return
 * null or 0.
 */
package com.prirovia.mindsetengine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.prirovia.mindsetengine.utilities.Utilities;

import java.io.FileNotFoundException;

/**
 * Serves the media of the main expansion file by content URI: content://<authority>/audio/monday.mp3
 * opens the same bytes as Utilities.getAssetPackMedia(context, "audio/monday.mp3").
 */
public class CustomAPEZProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; the context is read on each open, so the provider reports
        // itself ready at once.
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI path keeps its leading slash: "/audio/monday.mp3" becomes "audio/monday.mp3"
        // before the lookup.
        AssetFileDescriptor afd = Utilities.getAssetPackMedia(getContext(), uri.getPath().substring(1));
        if (afd == null)
            throw new FileNotFoundException(uri.toString());
        return afd;
    }

    @Override
    public String getType(Uri uri) {
        // Only ".mp3" paths get a MIME type; for any other path the type is null.
        return uri.getPath().endsWith(".mp3") ? "audio/mpeg" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
