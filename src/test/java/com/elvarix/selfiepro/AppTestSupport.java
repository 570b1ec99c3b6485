/*
 * Plays the camera phone for Robolectric tests by registering a back camera with the shadow
 * CameraManager, serving preview frames through a TextureView shadow and recording still captures
 * through a capture-session shadow. It also builds JPEG Images as an ImageReader would deliver
 * them, and waits for the app's background threads by polling. launchHome registers the camera and
 * grants permissions before the activity is built, and sets the preview SurfaceTexture before the
 * activity resumes. closeHome tears the activity down, then polls until all three ports bind again
 * so the next test can open them. The static frame and lastCapture fields are shared across tests,
 * and launchHome resets lastCapture.
 */
package com.elvarix.selfiepro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Plays the phone's part for the tests (a back camera, its preview frames and photos) and waits
 * for the app's own threads.
 */
public class AppTestSupport {
    /** SPConstants' ports: the stream (UDP), the hello (UDP) and the photos (TCP). */
    static final int UDP_STREAM_PORT = 7770;
    static final int UDP_PORT = 7779;
    static final int TCP_PORT = 5005;
    /**
     * Both phones run in the same JVM, so the controller side reaches the camera side through this
     * loopback address.
     */
    static final String LOOPBACK = "127.0.0.1";

    /** The camera's current preview frame, as TextureView.getBitmap hands it out. */
    @Implements(TextureView.class)
    public static class ShadowCameraPreview extends ShadowTextureView {
        /**
         * Stays null until a test assigns it, and stays set for later tests because it is static.
         */
        static Bitmap frame;

        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            // The requested width and height are ignored, so the app always gets this exact Bitmap
            // object at its own size.
            return frame;
        }
    }

    /** The camera's capture session, keeping the last still capture that the app asked for. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static and read by tests after the app's capture call; launchHome clears it so an
         * earlier test's request is not seen.
         */
        static CaptureRequest lastCapture;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // The request is only recorded; nothing reaches the real session, so the callback is
            // never invoked and the app never hears that the capture completed.
            lastCapture = request;
            // Stands in as the capture sequence id that capture returns.
            return 1;
        }
    }

    /**
     * Polls the condition every 20 ms for up to 20 seconds, idling the main looper each round so
     * that work the app's threads posted to the main thread actually runs. If the deadline passes,
     * fail throws an AssertionError.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle runs any main-thread work posted in the same moment the condition became
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns early if any camera is already registered, so a second launch within one test does
     * not add id "0" twice.
     */
    static void addBackCamera() throws CameraAccessException {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager.getCameraIdList().length > 0) {
            return;
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // One output size is declared for format 0x21 (JPEG) and one for the builder's default
        // format.
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, new Size(640, 480))
                .addOutputSize(new Size(320, 240))
                .build());
        // The active array matches the largest output size. The 2x maximum zoom and the available
        // flash give the app's zoom and flash code real values to read.
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        camera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 2f);
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /**
     * Starts the manifest's launcher activity with a back camera, camera and location granted when
     * asked, and its preview surface there.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<SelfieProActivity> launchHome(boolean grant) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so its first checks already see
        // them.
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        addBackCamera();
        ShadowCaptureSession.lastCapture = null;
        // The launcher is resolved from the manifest rather than named directly. asSubclass throws
        // ClassCastException if the launcher is not a SelfieProActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SelfieProActivity> home = (ActivityController<SelfieProActivity>) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(SelfieProActivity.class), launch);
        home.create().start();
        TextureView preview = home.get().findViewById(R.id.texture_view);
        // The surface is in place after start but before postCreate and resume, so it exists when
        // the activity resumes.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        home.postCreate(null).resume().visible();
        if (grant) {
            // The session only exists once the camera is opened. Without permissions it never
            // opens, so this wait is skipped.
            waitFor("the preview", () -> home.get().captureSession != null);
        }
        return home;
    }

    /** One preview frame of the camera. */
    static void showFrame(SelfieProActivity camera) {
        TextureView preview = camera.findViewById(R.id.texture_view);
        // Calls the listener directly, the same way the platform signals each new camera frame;
        // the app then reads the frame through getBitmap, which ShadowCameraPreview answers.
        preview.getSurfaceTextureListener().onSurfaceTextureUpdated(preview.getSurfaceTexture());
    }

    static void closeHome(ActivityController<SelfieProActivity> home) {
        home.pause().stop().destroy();
        // The app's sockets close on their own threads, so destroy returning does not mean the
        // ports are free yet.
        waitFor("the ports to be free", AppTestSupport::portsFree);
    }

    /**
     * Binds all three ports at once and closes them again right away; any bind failure, such as a
     * port still being in use, returns false.
     */
    static boolean portsFree() {
        try (DatagramSocket stream = new DatagramSocket(UDP_STREAM_PORT);
             DatagramSocket hello = new DatagramSocket(UDP_PORT);
             ServerSocket photos = new ServerSocket(TCP_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares each colour channel within a tolerance of 40 and ignores alpha, because JPEG
     * compression shifts colours. For example, 0xFF0000 against 0xE61010 differs by 25, 16 and 16,
     * so it counts as near.
     */
    public static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    public static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses at JPEG quality 90 into memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A photo as the camera delivers it to the app's ImageReader: one plane of JPEG bytes. */
    static Image photo(byte[] jpeg, int width, int height) {
        // Only the format, the size and the single plane carry data. Timestamp, transform and
        // scaling mode are zero, and close does nothing.
        return new Image() {
            @Override
            public int getFormat() {
                return ImageFormat.JPEG;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                // Each call builds a new Plane that wraps the same jpeg array, so every reader
                // starts with the buffer at position zero. The strides are 0 because JPEG data is
                // compressed rather than laid out in rows.
                return new Plane[]{new Plane() {
                    final ByteBuffer buffer = ByteBuffer.wrap(jpeg);

                    @Override
                    public int getRowStride() {
                        return 0;
                    }

                    @Override
                    public int getPixelStride() {
                        return 0;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return buffer;
                    }
                }};
            }

            @Override
            public void close() {
            }
        };
    }
}
