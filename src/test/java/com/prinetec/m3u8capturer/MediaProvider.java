/*
 * Stands in for the system MediaStore as a ContentProvider in test sources, kept in an in-memory
 * SQLite database that is lost when the provider goes away. Every call ignores the Uri and works
 * on the one video table. insert reads the DATA path and fills display name, size and modification
 * time from the file. For a 1536-byte file "first.ts" that gives display name "first.ts" and size
 * 1536.
 */
package com.prinetec.m3u8capturer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** Does the phone's MediaStore part: keeps inserted video rows and fills name, size and date from the file. */
public class MediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null as the path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, mini_thumb_magic INTEGER, title TEXT, mime_type TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // DATA must be present: the rest of the row is derived from the file it names.
        File file = new File(values.getAsString(MediaStore.Video.Media.DATA));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        // File.lastModified is in milliseconds, and MediaStore dates are in seconds.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        // SQLiteDatabase.insert returns -1 on failure, which would be appended to the URI as the
        // id.
        return ContentUris.withAppendedId(uri, db.insert("video", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("video", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("video", values, selection, selectionArgs);
    }
}
