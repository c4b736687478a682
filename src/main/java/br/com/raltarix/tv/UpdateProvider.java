/*
 * Serves one cached update package read-only through a content URI. Only the path /tv-colombo.apk
 * is accepted, and it maps to tv-colombo-update.apk in the cache directory. openFile opens that
 * file read-only, and query reports its display name and size through OpenableColumns. All write
 * operations throw.
 */
package br.com.raltarix.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateProvider extends ContentProvider {
    public boolean onCreate() { return true; }

    /**
     * openFile and query both go through this check, so any other path fails with
     * IllegalArgumentException. getType does not call it and answers for every URI.
     */
    private File file(Uri uri) {
        if (uri == null || !"/tv-colombo.apk".equals(uri.getPath())) {
            throw new IllegalArgumentException("Invalid path");
        }
        return new File(getContext().getCacheDir(), "tv-colombo-update.apk");
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", gets FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = file(uri);
        // A null projection defaults to the name and size columns.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) values[i] = "tv-colombo.apk";
            // Requested columns other than name and size stay null. File.length returns 0 for a
            // missing file, so query can report size 0 before any update has been downloaded.
            if (OpenableColumns.SIZE.equals(projection[i])) values[i] = file.length();
        }
        cursor.addRow(values);
        return cursor;
    }

    /**
     * The provider is read-only, so insert, update and delete all throw.
     */
    public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
