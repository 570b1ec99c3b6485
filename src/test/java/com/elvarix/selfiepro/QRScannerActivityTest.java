/*
 * Checks QRScannerActivity with the legacy Camera shadow. openScanner registers a back camera and
 * seeds scannedValue with "earlier", so the test can see whether a scan overwrites it. The scan
 * test fires surfaceCreated by hand, reads the Camera through two reflective field reads, and
 * feeds NV21 preview frames through the shadow's preview callback before checking the stored value
 * and the restart of home.
 */
package com.elvarix.selfiepro;

import static com.elvarix.selfiepro.AppTestSupport.LOOPBACK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class QRScannerActivityTest {
    ActivityController<QRScannerActivity> scanner;

    @Before
    public void openScanner() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Id 0 is declared as back-facing, so the scanner can open a back camera.
        ShadowCamera.addCameraInfo(0, back);
        // The static app value persists across tests, so it is seeded to show when a scan or a
        // close replaces it.
        SelfieProApp.app.scannedValue = "earlier";
        scanner = Robolectric.buildActivity(QRScannerActivity.class).setup();
    }

    /** The preview frame of a camera that sees this QR code (its luminance; the colour planes grey). */
    private static byte[] frameOf(String text, Camera.Size size) throws Exception {
        // The code is encoded at the preview size. NV21 holds width*height luminance bytes
        // followed by half as many interleaved chroma bytes, so a 640x480 frame takes 460800
        // bytes. Chroma 128 is neutral grey, and each module becomes 0 when dark and 255 when
        // light.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void scannedCodeLeavesTheAddressAndReturnsHome() throws Exception {
        SurfaceView view = scanner.get().findViewById(R.id.camera_view);
        // The callbacks are copied first, so a callback that changes the holder's list cannot
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(view.getHolder());
        }
        // The fields are reached by their names as they stand in the activity and in the object it
        // holds.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner.get(), "priveLin"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A uniform black frame contains no code, so the value stays "earlier" and nothing is
        // started.
        byte[] nothing = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(nothing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("earlier", SelfieProApp.app.scannedValue);
        assertNull(shadowOf(scanner.get()).getNextStartedActivity());

        // The encoded text is a name, a bar and an address; only the address is expected to be
        // stored.
        shadowOf(camera).invokePreviewCallback(frameOf("Camera phone|" + LOOPBACK, size));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOOPBACK, SelfieProApp.app.scannedValue);
        assertEquals(SelfieProActivity.class.getName(), shadowOf(scanner.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scanner.get().isFinishing());

        // Pausing the scanner must release the camera.
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void closeStoresAnEmptyValue() {
        // Close stores an empty value and also restarts home.
        scanner.get().findViewById(R.id.buttonClose).performClick();
        assertEquals("", SelfieProApp.app.scannedValue);
        assertEquals(SelfieProActivity.class.getName(), shadowOf(scanner.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
