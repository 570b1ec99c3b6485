/*
 * Shows a short toast, posting it to the UI thread so that any thread may call it.
 */
package com.elvarix.selfiepro

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showToast(text: String) = runOnUiThread {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
