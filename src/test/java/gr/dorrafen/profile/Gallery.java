/*
 * A ContentProvider that answers every query with one row holding the static file path in the DATA
 * column, and every type request with image/jpeg, whatever the address. The test has to set file
 * before the app queries it. Insert, delete and update change nothing.
 */
package gr.dorrafen.profile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The phone's picture gallery as the app asks it about a picked photo: the file behind the
 * content address and its type. The test sets the file.
 */
public class Gallery extends ContentProvider {
    /**
     * Must match the authority in the content address the test hands back as the pick result.
     */
    static final String AUTHORITY = "gr.dorrafen.test.gallery";
    /**
     * Read on every query, so a new value applies from the next query on.
     */
    static String file;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; the cursor always has exactly this
        // column and one row.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[] {file});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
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
