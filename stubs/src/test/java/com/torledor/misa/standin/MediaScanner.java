/*
 * Stand-in for Android's media scanner, which Robolectric lacks: its own shadow only notes the
 * paths and never answers. This one answers each scan later on the main looper, as the scanner
 * service would, with a media store Uri for an existing file and null for a missing one.
 */
package com.torledor.misa.standin;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScanner {
    private static long lastId;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   final OnScanCompletedListener callback) {
        if (callback == null) return;
        for (final String path : paths) {
            final Uri uri = new File(path).isFile()
                    ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ++lastId) : null;
            new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
        }
    }
}
