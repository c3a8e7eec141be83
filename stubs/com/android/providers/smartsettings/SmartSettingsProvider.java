// Stand-in for the board's smartsettings content provider (content://com.android.providers.smartsettings):
// a key/value store whose rows ("key", "value") are Settings.Global values; a URI's last segment names the key.
package com.android.providers.smartsettings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

public class SmartSettingsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String key = uri.getLastPathSegment();
        String value = Settings.Global.getString(getContext().getContentResolver(), key);
        MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
        if (value != null) {
            cursor.addRow(new Object[] {key, value});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
