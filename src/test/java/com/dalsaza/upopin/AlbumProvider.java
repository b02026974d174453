/*
 * Serves as a content provider that tests register under the media store's authority. Inserted
 * ContentValues are kept in memory, keyed by a numeric id. Every later call finds its row by the
 * id at the end of the URI alone and ignores selection, arguments and sort order, so the URI's
 * table part never matters. openFile maps the same id to a file in the app's files folder.
 */
package com.dalsaza.upopin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** The device's media store, for tests: rows of values whose bytes live in files. */
public class AlbumProvider extends ContentProvider {

    /**
     * Package-private so a test can read the stored rows directly; keys start at 1.
     */
    final Map<Long, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id is the current row count plus one, so the first insert gets 1 and returns the
        // given URI with "/1" appended, the id tests look up.
        long id = rows.size() + 1;
        // Stored as a copy, so later changes to the caller's values don't reach the row.
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The cursor has exactly the requested columns and at most one row; an unknown id gives an
        // empty cursor rather than null.
        MatrixCursor cursor = new MatrixCursor(projection);
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A column the row never received comes back as null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    File file(Uri uri) {
        // Files are named by id alone, for example "album-1", so a test can read the bytes written
        // through any URI ending in that id.
        return new File(getContext().getFilesDir(), "album-" + ContentUris.parseId(uri));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        // Merges into the stored row; keys absent from values keep their old values.
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
