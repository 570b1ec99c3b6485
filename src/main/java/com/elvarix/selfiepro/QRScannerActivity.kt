/*
 * Scans a code through the PriveLin scanner drawn into camera_view, stores the text after the last
 * "|" in SelfieProApp.app.scannedValue, then returns to SelfieProActivity. The scanner is built
 * once in onCreate, started in onResume and released in onPause, so it runs only while this screen
 * is in the foreground.
 */
package com.elvarix.selfiepro

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceView
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.privelin.PriveLin

class QRScannerActivity : AppCompatActivity() {
    private var priveLin: PriveLin? = null
    private var camera_view: SurfaceView? = null

    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)

        camera_view = findViewById(R.id.camera_view)

        val closeButton = findViewById<ImageButton>(R.id.buttonClose)
        closeButton.setOnClickListener {
            // Closing clears any stored value before going back, unlike a scan or the back key,
            // which leave it in place.
            SelfieProApp.app.scannedValue = ""
            startActivity(Intent(this, SelfieProActivity::class.java))
            finish()
        }

        if (null != camera_view) {
            priveLin = PriveLin.Builder(this, camera_view) { data ->
                Log.d("PriveLin", "Value : $data")
                // Only the last segment is kept: "x|y|z" stores "z", and text with no "|" is
                // stored whole.
                val splitData = data.split("|")
                SelfieProApp.app.scannedValue = splitData.last()
                finishForResult()
            }.facing(PriveLin.BACK_CAM)
                    .enableAutofocus(true)
                    .height(camera_view!!.height)
                    .width(camera_view!!.width)
                    .build()
        }
    }

    override fun onResume() {
        super.onResume()
        if (priveLin != null) {
            priveLin!!.initAndStart(camera_view)
        }
    }

    override fun onPause() {
        super.onPause()
        if (priveLin != null) {
            priveLin!!.releaseAndCleanup()
        }
    }

    private fun finishForResult() {
        startActivity(Intent(this, SelfieProActivity::class.java))
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent) : Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishForResult()
        }
        return super.onKeyDown(keyCode, event)
    }
}
