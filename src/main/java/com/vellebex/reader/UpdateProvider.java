package com.vellebex.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    /**
     * The authority is built from the package name, so the check matches whatever package installs
     * this provider.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String authority = getContext().getPackageName() + ".updates";
        if (!"content".equals(uri.getScheme()) ||
                !authority.equals(uri.getAuthority()) ||
                !"/terminal.apk".equals(uri.getPath()) ||
                uri.getQuery() != null) throw new FileNotFoundException();
        // The file path is fixed rather than taken from the URI, so every accepted URI maps to
        // this one file; whether it exists is not checked here.
        return new File(getContext().getFilesDir(), "terminal-update.apk");
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw" or "w" throw even though the file would be
        // opened read-only anyway.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File target = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // File.length gives 0 for a missing file, and the display name is fixed whatever the
            // stored filename is.
            cursor.addRow(new Object[]{"Vellebex-guncelleme.apk", target.length()});
            return cursor;
        } catch (FileNotFoundException error) {
            // An invalid URI surfaces as an unchecked IllegalArgumentException, because query
            // cannot throw a checked exception.
            throw new IllegalArgumentException("Invalid update URI");
        }
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
