package gr.dorrafen.assets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The phone's gallery as the app asks it about a picked item: the file behind the address and its type. */
public class Picker extends ContentProvider {
    static final String AUTHORITY = "gr.dorrafen.test.picker";
    static final List<String> files = new ArrayList<String>();

    /** The address the gallery hands back for a file it holds. */
    static Uri hold(String path) {
        files.add(path);
        return Uri.parse("content://" + AUTHORITY + "/media/" + (files.size() - 1));
    }

    private static String file(Uri uri) {
        return files.get(Integer.parseInt(uri.getLastPathSegment()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[] {file(uri)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return file(uri).endsWith(".mp4") ? "video/mp4" : "image/jpeg";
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
