package com.elvarix.tools;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands one new file to Android's media scanner, so that it shows in the gallery.
 */
public class SingleMediaScanner {

    public SingleMediaScanner(Context context, File f) {
        MediaScannerConnection.scanFile(context, new String[]{f.getAbsolutePath()}, null, null);
    }
}
