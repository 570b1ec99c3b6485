/*
 * Base for the app's screens: it keeps the display on while resumed and owns one progress dialog
 * shared by showProgress and hideProgress. Each instance is registered with the default EventBus
 * from onStart to onStop, so subclass @Subscribe methods receive MessageEvent posts only while the
 * activity is started. Both dialog helpers hand their work to the UI thread, so callers on any
 * thread can use them.
 */
package com.elvarix.selfiepro;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.elvarix.API.SPConstants;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SelfieProBaseActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected boolean isDebug = SPConstants.isDebug;

    /**
     * Null when no dialog exists; showProgress creates it, and hideProgress dismisses it and sets
     * it back to null so the next show builds a fresh one.
     */
    private CustomProgressDialog _progress = null;
    protected void showProgress(final int src) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already showing is left as it is, so repeated calls do not
                // stack dialogs or restart its animation.
                if( null!=_progress && _progress.isShowing()) {
                    return;
                }

                if(isDebug) Log.d("***", "showProgress>>" + src);
                if(_progress==null)
                {
                    _progress = new CustomProgressDialog(SelfieProBaseActivity.this, Gravity.CENTER);
                } else {
                    _progress.getWindow().setGravity(Gravity.CENTER);
                }

                _progress.show();
                _progress.animateStart(Gravity.CENTER);
            }
        });
    }

    protected void hideProgress(final int src) {
        if(isDebug) Log.d("***","hideProgress>>"+ src);

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(null!=_progress)
                    {
                        _progress.animateStop();
                        _progress.hide();
                        _progress.dismiss();
                        _progress = null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The arrays are empty when the permission request was interrupted
        if (permissions.length > 0 && grantResults.length > 0
                && permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            int res = grantResults[0];
        }
    }

    /**
     * True only when the permission is already granted; it does not ask the user for it.
     */
    protected boolean checkAppPermission(String perm) {
        int permStatus = ActivityCompat.checkSelfPermission(this, perm);
        return permStatus == PackageManager.PERMISSION_GRANTED;
    }

    public static class MessageEvent {
        SPConstants.Functions func;
        Map<String, Object> value = new HashMap();

        public MessageEvent(SPConstants.Functions func) {
            this.func = func;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // greenrobot EventBus throws on register when the class and its superclasses have no
        // @Subscribe method, so every subclass needs one; the unregister in onStop keeps each
        // register paired with one unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
