package androidx.appcompat.app;

import android.app.Activity;

import net.alhazmy13.gota.Gota;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which is not served here: a plain Activity
 * that hands Android's answer to a permission request on to Gota.
 */
public class AppCompatActivity extends Activity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Gota.onRequestPermissionsResult(this, requestCode);
    }
}
