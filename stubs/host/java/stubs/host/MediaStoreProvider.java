package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store (the "media" provider), which Robolectric lacks. Since
 * Android 11 the system hands the file:// output Uri of an app built for an older SDK to the media
 * store to scan, and starts the camera with the content Uri the scan gives. This one keeps the
 * scanned files by id; fileOf() tells the camera stand-in where to write. (Robolectric cannot open
 * file descriptors on Java 17 without extra JVM flags, so no openFile.) Register it with register().
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    public static MediaStoreProvider register() {
        return org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        files.add(new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size()));
        return out;
    }

    /** The file behind a Uri the scan gave (where the camera writes), or null. */
    public synchronized File fileOf(Uri uri) {
        int id = (int) ContentUris.parseId(uri);
        return id < 1 || id > files.size() ? null : files.get(id - 1);
    }

    /**
     * Query, getType, insert, delete and update do nothing and give null or 0, unlike the device's
     * media store, which answers them from its database; the ids handed out are list positions
     * counted from 1, not row ids.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
