/*
 * Resolves a panel family string for the device. A fixed board-type constant is returned when the
 * build model matches one model value. Otherwise the value row is read from a settings content
 * provider. A placeholder is returned when the provider gives nothing usable or the query throws.
 * The one static method opens and closes its own cursor, and the class holds only constants and
 * cannot be instantiated.
 */
package com.norletor.reportservice.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SMARTBuild;
import android.util.Log;

import com.norletor.commonframework.ModelType;

/**
 * Detect the panel family type from the build model or the smart settings provider.
 */
public final class PanelDetection {
    public static final Uri BASE_URI = Uri.parse("content://com.android.providers.smartsettings");
    private static final String TAG = "PanelDetection";
    private static final String AUTHORITY = "com.android.providers.smartsettings";
    private static final String PATH_PANEL_MODEL = "panel_model";
    private static final Uri PANEL_MODEL_URI = Uri.withAppendedPath(BASE_URI, PATH_PANEL_MODEL);
    private static final String BOARD_DEBUG_OR_UNKNOWN = "No Board";
    private static final String HAMERTIME_BOARD_TYPE = "2000";

    private PanelDetection() {
        // private constructor to hide the implicit public one
    }

    public static String getPanelFamilyType(Context context) {
        // check if we're a hamertime device
        if (SMARTBuild.MODEL == ModelType.HM2K) {
            return HAMERTIME_BOARD_TYPE;
        }
        // if not, we fallback to legacy settings provider
        String panelFamilyType = BOARD_DEBUG_OR_UNKNOWN;
        Cursor cursor = null;
        try {
            // Only the first row is read, and its "key" column must equal the path name for the
            // "value" column to be used; any other key leaves the placeholder in place.
            cursor = context.getContentResolver().query(PANEL_MODEL_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String settingsKey = cursor.getString(cursor.getColumnIndex("key"));
                if (PATH_PANEL_MODEL.equals(settingsKey)) {
                    panelFamilyType = cursor.getString(cursor.getColumnIndex("value"));
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and the placeholder is returned instead of the exception
            // reaching the caller, including a missing column, where getColumnIndex returns -1 and
            // getString then throws.
            Log.e(TAG, "Cursor error ", e);
        } finally {
            // The cursor is closed on every path, so callers never see or own it.
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "getPanelFamilyType() Panel is: " + panelFamilyType);
        return panelFamilyType;
    }

}
