/*
 * Application object that stores itself in the static app field, logs the connected Wi-Fi SSID at
 * start-up when debugging, and watches the lifecycle of every activity. It remembers the last
 * resumed activity. When SelfieProActivity is destroyed as the app closes, it stops the UDP
 * command listener, the photo client, the photo server and the stream server.
 */
package com.elvarix.selfiepro;

import android.app.Activity;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvarix.API.PhotoClient;
import com.elvarix.API.PhotoServer;
import com.elvarix.API.SPConstants;
import com.elvarix.API.SelfieProAPI;
import com.elvarix.API.StreamServer;

public class SelfieProApp extends Application {
    static final String TAG = "SelfieProApp";
    String scannedValue = "";
    boolean isDebug = SPConstants.isDebug;
    /**
     * Set in onCreate and cleared in onTerminate, so other code can reach the Application instance
     * through it.
     */
    public static SelfieProApp app;
    /**
     * Last activity to reach onResume; it is replaced only on the next resume and is never cleared
     * on pause or destroy, so it can still point to an activity that has already been destroyed.
     */
    Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // The SSID read here is only used for the debug log below.
        WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if(isDebug) Log.d(TAG, "ssid: " + ssid);

        // Every callback logs when isDebug is set; only the resume and destroy callbacks change
        // any state.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if(isDebug) Log.d(TAG, "Activity Created: " + activity.getClass().getCanonicalName());
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                if(isDebug) Log.d(TAG, "Activity Started: " + activity.getClass().getCanonicalName());
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if(isDebug) Log.d(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if(isDebug) Log.d(TAG, "Activity Paused: " + activity.getClass().getCanonicalName());
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                if(isDebug) Log.d(TAG, "Activity Stopped: " + activity.getClass().getCanonicalName());
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                if(isDebug) Log.d(TAG, "Activity SaveInstanceState: " + activity.getClass().getCanonicalName());
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if(isDebug) Log.d(TAG, "Activity Destroyed: " + activity.getClass().getCanonicalName());
                // Networking stops only when SelfieProActivity is destroyed while it is also the
                // last resumed screen, or no screen has been resumed yet. Destroying it after
                // switching to another screen leaves the connections up.
                if (activity.getClass().getCanonicalName().equalsIgnoreCase("com.elvarix.selfiepro.SelfieProActivity")
                && (currentActivity == null || currentActivity.getClass().getCanonicalName().equalsIgnoreCase("com.elvarix.selfiepro.SelfieProActivity"))) {
                    // If we close the app
                    SelfieProAPI.getInstance().stopListenToUDPCommand();
                    // Activities are matched by comparing canonical class names as strings,
                    // ignoring case; the client and the servers are then stopped one after
                    // another.
                    PhotoClient.getInstance().disconnect();
                    PhotoServer.getInstance().stopTCPServer();
                    StreamServer.getInstance().stopServer();
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        app = null;
    }
}
