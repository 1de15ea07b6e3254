/*
 * A content provider that only records inserts: each inserted row is copied into rows and gets the
 * id of its position counted from 1, and getType reads the MIME type back from the row with that
 * id. delete, query and update do nothing and report no rows.
 */
package com.bradator.bharatanenenunewsongs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.util.ArrayList;
import java.util.List;

/** The device's MediaStore for the tests: it keeps the rows it is given and knows their MIME types. */
public class FakeMediaStore extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The first insert returns uri/1, the second uri/2.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        // Id 1 maps to index 0; an id of 0 or one past the last row gives null.
        int index = (int) ContentUris.parseId(uri) - 1;
        return index >= 0 && index < rows.size() ? rows.get(index).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
