package com.elvarix.selfiepro

import android.media.Image
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves the first plane of an [Image] into the specified [File].
 */
class ImageSaver
/**
 * @param image The image to save.
 * @param file The file in which to save the image.
 */
(
        /**
         * The image to save
         */
        private val image: Image,

        /**
         * The file we save the image into.
         */
        private val file: File) : Runnable {

    override fun run() {
        // Only plane 0 is written; any other planes are ignored.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(file).apply {
                write(bytes)
            }
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
        } finally {
            // The image is closed whether or not the write succeeded. The output stays null if
            // opening the file threw.
            image.close()
            if (null != output) {
                try {
                    output.close()
                } catch (e: IOException) {
                    Log.e(TAG, e.toString())
                }

            }
        }
    }

    companion object {

        /**
         * Tag for the [Log].
         */
        private val TAG = "ImageSaver"
    }

}
