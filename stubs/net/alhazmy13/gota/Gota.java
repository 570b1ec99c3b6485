package net.alhazmy13.gota;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Gota permission library, which is not served here. check() asks Android for
 * the permissions that are not granted yet and calls the listener back when Android answers, or at
 * once when all of them are granted already.
 */
public class Gota {

    public interface OnRequestPermissionsBack {
        void onRequestBack(int requestId, GotaResponse gotaResponse);
    }

    private static final Map<Activity, OnRequestPermissionsBack> waiting = new WeakHashMap<>();

    /** Called with Android's answer, from the activity's onRequestPermissionsResult. */
    public static void onRequestPermissionsResult(Activity activity, int requestId) {
        OnRequestPermissionsBack listener = waiting.remove(activity);
        if (listener != null) {
            listener.onRequestBack(requestId, new GotaResponse());
        }
    }

    public static class Builder {
        private final Activity activity;
        private String[] permissions = new String[0];
        private int requestId;
        private OnRequestPermissionsBack listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder requestId(int requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setListener(OnRequestPermissionsBack listener) {
            this.listener = listener;
            return this;
        }

        public void check() {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                if (listener != null) {
                    listener.onRequestBack(requestId, new GotaResponse());
                }
                return;
            }
            if (listener != null) {
                waiting.put(activity, listener);
            }
            activity.requestPermissions(missing.toArray(new String[0]), requestId);
        }
    }
}
