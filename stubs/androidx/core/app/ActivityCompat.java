package androidx.core.app;

import android.content.Context;

/**
 * Stand-in for AndroidX Core's ActivityCompat, which is not served here: only the permission check.
 */
public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
