/*
 * Exposes a test directory through the ContentProvider interface so that document-tree code runs
 * against real files. The static dir must name an existing directory before the provider is
 * queried or opened. Each query lists dir's files, and openFile opens one of them by its document
 * id, read-only.
 */
package com.meltevex.stagepro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/** The folder a user links, for tests: its documents are the files of dir, named by file name. */
public class FolderProvider extends ContentProvider {
    static File dir;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Each row holds the file name twice, so the projection must have two columns; every file
        // is listed, non-playlists included.
        for (File file : dir.listFiles()) cursor.addRow(new Object[] {file.getName(), file.getName()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The document id is resolved as a plain file name inside dir.
        File file = new File(dir, DocumentsContract.getDocumentId(uri));
        if (!file.isFile()) throw new FileNotFoundException(file.getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every document reports the HLS playlist type, whatever its name.
        return "application/vnd.apple.mpegurl";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
