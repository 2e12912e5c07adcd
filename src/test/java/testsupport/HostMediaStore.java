/*
 * Imitates the media provider in Robolectric tests with an in-memory list of file paths. insert
 * appends a "_data" path, uses its 1-based position as the row id, and has Robolectric's resolver
 * open that row URI by reading the file. query rebuilds rows from the list, and getType takes a
 * MIME type from the path. Rows are never removed, and each method that touches the list is
 * synchronized.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The device's MediaStore as the app's code was written for (before Android 10): a row is made by
 * inserting a file path ("_data"), found again by its path or its content URI, and opened as the
 * file. Robolectric's SDK refuses a "_data" insert; the start and the tests install this provider
 * for the "media" authority instead, as the host.
 */
public class HostMediaStore extends ContentProvider {

    /**
     * Row id n sits at index n-1. The list only grows, so ids stay valid and a path inserted twice
     * gets two ids.
     */
    private final List<String> paths = new ArrayList<String>();

    /** Registers the provider for MediaStore's authority in the running app. */
    public static void install() {
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null)
            return null;
        paths.add(path);
        // The id is the new list size appended to the caller's URI, so a first insert into
        // .../images/media gives .../images/media/1.
        Uri row = ContentUris.withAppendedId(uri, paths.size());
        // a row opens as its file (Robolectric's resolver takes the stream from here)
        Shadows.shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> {
            try {
                // The file is opened only when a stream is asked for, so a missing file fails then
                // with UncheckedIOException rather than at insert.
                return new FileInputStream(path);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return row;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int id = 1; id <= paths.size(); id++) {
            String path = paths.get(id - 1);
            // Matching is by path, not id: if one path holds ids 1 and 2, querying .../1 returns
            // both rows.
            boolean byId = path.equals(path(uri));
            // Any selection text that names "_data" counts as an equality test on
            // selectionArgs[0]; the rest of the selection is not parsed.
            boolean byPath = selection != null && selection.contains(MediaStore.MediaColumns.DATA) && path.equals(selectionArgs[0]);
            if (byId || byPath) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    row[i] = columns[i].equals(MediaStore.MediaColumns._ID) ? (Object) id
                            : columns[i].equals(MediaStore.MediaColumns.DATA) ? path : null;
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        String path = path(uri);
        // A URI whose last segment is no handed-out id, such as the table's, gets the image
        // directory type. Otherwise it gets MimeTypeMap's type for the file extension, or null if
        // MimeTypeMap has none.
        return path == null ? "vnd.android.cursor.dir/image"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
    }

    /** The path of a row's content URI, or null for the table's. */
    private String path(Uri uri) {
        for (int id = 1; id <= paths.size(); id++)
            if (uri.getLastPathSegment().equals(String.valueOf(id)))
                return paths.get(id - 1);
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
