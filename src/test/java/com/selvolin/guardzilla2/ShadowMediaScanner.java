// Stand-in for Android's media scanner behind android.media.MediaScannerConnection.scanFile, a
// host service: Robolectric's own shadow only records the paths and never reports back. This one
// records them the same way and then reports each file as scanned, from a thread of its own as the
// scanner does, with a content Uri for a file that exists and null for one that does not.
package com.selvolin.guardzilla2;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner extends ShadowMediaScannerConnection {

    /**
     * Static, so content ids keep rising across every scan in the process; atomic because scans
     * run on their own threads.
     */
    private static final AtomicLong sNextId = new AtomicLong(1);

    @Implementation
    protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        // The null callback lets the parent record the paths without reporting anything, so each
        // file is reported once, below.
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        // Without paths there is nothing to report, and without a callback no one to tell; no
        // thread is started.
        if (paths == null || callback == null) {
            return;
        }
        new Thread(() -> {
            for (String path : paths) {
                // A directory or a missing path is not a file and gets a null Uri.
                Uri uri = new File(path).isFile()
                        ? Uri.parse("content://media/external/images/media/" + sNextId.getAndIncrement())
                        : null;
                // The callback runs on this thread, not the main one.
                callback.onScanCompleted(path, uri);
            }
        }, "MediaScanner").start();
    }
}
