/*
 * Shows one status row per runtime permission (camera, fine location and, from Android 12 on,
 * Bluetooth connect) and lets the user request each one from its own button. onCreate reads the
 * current grant state into each row's icon and button text, and each Allow button starts a Gota
 * request with this activity as the listener. onRequestBack then re-reads every permission and
 * repaints all rows, not just the one that was asked for. The camera state seen at creation is
 * kept so that the close button can tell whether camera access was granted while this screen was
 * open; in that case it relaunches SelfieProActivity before finishing.
 */
package com.elvarix.selfiepro

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import android.content.Intent
import net.alhazmy13.gota.Gota
import net.alhazmy13.gota.GotaResponse

class PermissionActivity : AppCompatActivity(), Gota.OnRequestPermissionsBack {

    /**
     * Camera grant state as read in onCreate. The close button compares it with the current state
     * to detect a grant made on this screen.
     */
    var initialCameraPermissionGranted = false

    /**
     * Bound in onCreate before any listener can fire; reading a lateinit field before that throws.
     */
    lateinit var cameraAllowButton: Button
    lateinit var locationAllowButton: Button
    lateinit var nearByAllowButton: Button
    lateinit var statusCameraImage : ImageButton
    lateinit var statusImageLocation : ImageButton
    lateinit var statusNearByImage : ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears the translucent status flag so that the black status bar colour set next is drawn
        // as a solid colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.BLACK

        setContentView(R.layout.activity_permission)
        val closeButton = findViewById<ImageButton>(R.id.buttonClose)
        nearByAllowButton = findViewById<Button>(R.id.nearByAllowButton)
        cameraAllowButton = findViewById<Button>(R.id.cameraAllowButton)
        locationAllowButton = findViewById<Button>(R.id.locationAllowButton)
        statusImageLocation = findViewById<ImageButton>(R.id.statusImageLocation)
        statusCameraImage = findViewById<ImageButton>(R.id.statusCameraImage)
        statusNearByImage = findViewById<ImageButton>(R.id.statusNearByImage)

        // Hide NearBy section if the device runs an SDK below 31
        val nearbyLayout = findViewById<LinearLayout>(R.id.statusNearByContainer)
        // BLUETOOTH_CONNECT exists only from API 31 (S), so the row is shown there and removed
        // from the layout on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            nearbyLayout.visibility = View.VISIBLE
        }else{
            nearbyLayout.visibility = View.GONE
        }

        // Each row follows the same rule: if granted, it shows a checkmark and a disabled
        // "Allowed" button; if denied, it shows the red alert and an enabled "Allow" button.
        val cameraPermission = checkAppPermission(android.Manifest.permission.CAMERA)
        if (cameraPermission) {
            this.initialCameraPermissionGranted = true
            statusCameraImage.setImageResource(R.mipmap.checkmark)
            cameraAllowButton.text = "Allowed"
            cameraAllowButton.isEnabled = false
        }else {
            this.initialCameraPermissionGranted = false
            statusCameraImage.setImageResource(R.mipmap.red_alert)
            cameraAllowButton.text = "Allow"
            cameraAllowButton.isEnabled = true
        }

        val locationPermission = checkAppPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (locationPermission) {
            statusImageLocation.setImageResource(R.mipmap.checkmark)
            locationAllowButton.text = "Allowed"
            locationAllowButton.isEnabled = false
        }else {
            statusImageLocation.setImageResource(R.mipmap.red_alert)
            locationAllowButton.text = "Allow"
            locationAllowButton.isEnabled = true
        }

        // Nearby is checked only on S and later. On older devices its views are left untouched
        // because the row is already hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val nearByPermission = checkAppPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            if (nearByPermission) {
                statusNearByImage.setImageResource(R.mipmap.checkmark)
                nearByAllowButton.text = "Allowed"
                nearByAllowButton.isEnabled = false
            }else {
                statusNearByImage.setImageResource(R.mipmap.red_alert)
                nearByAllowButton.text = "Allow"
                nearByAllowButton.isEnabled = true
            }
        }

        // All three buttons use request id 1, so onRequestBack cannot tell which one was pressed
        // and refreshes every row.
        cameraAllowButton.setOnClickListener {
            Gota.Builder(this)
                    .withPermissions(android.Manifest.permission.CAMERA)
                    .requestId(1)
                    .setListener(this)
                    .check()
        }

        locationAllowButton.setOnClickListener {
            Gota.Builder(this)
                    .withPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    .requestId(1)
                    .setListener(this)
                    .check()
        }

        nearByAllowButton.setOnClickListener {
            Gota.Builder(this)
                .withPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
                .requestId(1)
                .setListener(this)
                .check()
        }

        closeButton.setOnClickListener {
            // Relaunch happens only when camera was denied at onCreate and is granted now. For
            // example, if it was denied and then allowed here, SelfieProActivity is started in a
            // new task; if it was granted from the start, the screen just finishes.
            if (!this.initialCameraPermissionGranted) {
                val granted = checkAppPermission(android.Manifest.permission.CAMERA)
                if (granted) {
                    val restart = Intent(this,SelfieProActivity::class.java)
                    restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(restart)
                }
            }
            finish()
        }
    }

    override fun onRequestBack(requestId: Int, gotaResponse: GotaResponse) {

        // Responses with any other id are ignored and the rows stay as they were.
        if (requestId == 1) {
            val cameraPermission = checkAppPermission(android.Manifest.permission.CAMERA)
            if (cameraPermission) {
                statusCameraImage.setImageResource(R.mipmap.checkmark)
                cameraAllowButton.text = "Allowed"
                cameraAllowButton.isEnabled = false
            } else {
                statusCameraImage.setImageResource(R.mipmap.red_alert)
                cameraAllowButton.text = "Allow"
                cameraAllowButton.isEnabled = true
            }

            val locationPermission = checkAppPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            if (locationPermission) {
                statusImageLocation.setImageResource(R.mipmap.checkmark)
                locationAllowButton.text = "Allowed"
                locationAllowButton.isEnabled = false
            } else {
                statusImageLocation.setImageResource(R.mipmap.red_alert)
                locationAllowButton.text = "Allow"
                locationAllowButton.isEnabled = true
            }

            // The same API 31 guard as in onCreate keeps BLUETOOTH_CONNECT from being checked
            // where it does not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val nearByPermission = checkAppPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                if (nearByPermission) {
                    statusNearByImage.setImageResource(R.mipmap.checkmark)
                    nearByAllowButton.text = "Allowed"
                    nearByAllowButton.isEnabled = false
                } else {
                    statusNearByImage.setImageResource(R.mipmap.red_alert)
                    nearByAllowButton.text = "Allow"
                    nearByAllowButton.isEnabled = true
                }
            }
        }
    }

    private fun checkAppPermission(permission: String) : Boolean {

        // Only PERMISSION_GRANTED maps to true; a denied result, or any other result, maps to
        // false.
        return if(ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
            // If do not have permission
            false
        } else {
            true
        }
    }

}
