package com.valvotor.audio.voice.notes.messages.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file path behind a Uri that another app hands over: a file Uri's own path, or the
 * _data column of a content Uri's row.
 */
public class RealPathGetter {

    private final Context context;

    public RealPathGetter(Context context) {
        this.context = context;
    }

    /** Returns null when the provider gives no row or no _data column. */
    public String getPath(Uri uri) {
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return column != -1 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
