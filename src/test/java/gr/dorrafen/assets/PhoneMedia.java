/*
 * ContentProvider, registered under the media store authority, that maps content addresses to file
 * paths through one static list indexed by the address's last path segment. hold appends a path
 * and builds the address, and insert makes a DCIM path for a camera to write. query and getType
 * look the path up again, so every address they get must have come from hold.
 */
package gr.dorrafen.assets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store as the app, the camera and the gallery use it: each item is a file; a new
 * item (for the camera to write) gets a new file in the collection's kind.
 */
public class PhoneMedia extends ContentProvider {
    /**
     * Shared by the provider instance and the static helpers; entries are only ever added, so an
     * index once handed out stays valid.
     */
    static final List<String> files = new ArrayList<String>();

    /** The address of an item for a file the gallery holds; a null path is an item the store has no file path for. */
    static Uri hold(String path) {
        files.add(path);
        // The index is the size after adding, minus one, so the first path held gets
        // ".../media/0"; a null path or any name not ending in .mp4 goes under images.
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/" + (path != null && path.endsWith(".mp4") ? "video" : "images")
                + "/media/" + (files.size() - 1));
    }

    /** The file behind an item's address. */
    static File file(Uri item) {
        return new File(files.get(Integer.parseInt(item.getLastPathSegment())));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        // The collection address decides the extension: a path containing "/video/" gives .mp4,
        // and anything else gives .jpg.
        boolean video = collection.getPath().contains("/video/");
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // The name's number is the list size before hold adds the path, so it equals the new
        // index: with two items held, this gives item2.jpg at index 2.
        return hold(new File(dcim, "item" + files.size() + (video ? ".mp4" : ".jpg")).getPath());
    }

    @Override
    public Cursor query(Uri item, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        // Whatever projection is asked for, the cursor has only the DATA column, with one row
        // holding the stored path, null included.
        cursor.addRow(new Object[] {files.get(Integer.parseInt(item.getLastPathSegment()))});
        return cursor;
    }

    @Override
    public String getType(Uri item) {
        String path = files.get(Integer.parseInt(item.getLastPathSegment()));
        return path != null && path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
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
