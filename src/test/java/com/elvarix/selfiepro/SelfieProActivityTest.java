/*
 * Robolectric tests for SelfieProActivity, launched through AppTestSupport.launchHome either
 * without or with the flag set, covering its QR code, permission warning, buttons and its UDP and
 * photo networking on loopback. The test shadows feed preview frames through the static
 * ShadowCameraPreview.frame and record the last still request in ShadowCaptureSession.lastCapture.
 * PhotoClient, StreamClient, SelfieProAPI and StreamServer are process-wide singletons shared by
 * all tests, so each test leaves them to the teardown in closeHome.
 */
package com.elvarix.selfiepro;

import static com.elvarix.selfiepro.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvarix.API.PhotoClient;
import com.elvarix.API.SelfieProAPI;
import com.elvarix.API.StreamClient;
import com.elvarix.API.StreamServer;
import com.elvarix.selfiepro.ui.info.InfoActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics gives Bitmaps real pixels, which the QR decoding and the colour checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppTestSupport.ShadowCameraPreview.class, AppTestSupport.ShadowCaptureSession.class})
public class SelfieProActivityTest {
    // Each test stores what it launched here so the teardown can close it, even if the test fails
    // part way.
    ActivityController<SelfieProActivity> home;

    @After
    public void closeHome() {
        // The singletons outlive the activity, so they are disconnected first or the next test
        // would inherit their connections.
        PhotoClient.getInstance().disconnect();
        StreamClient.getInstance().closeSocket(1);
        AppTestSupport.closeHome(home);
    }

    @Test
    public void launchShowsQrCodeAndThePermissionWarning() throws Exception {
        home = launchHome(false);
        SelfieProActivity activity = home.get();
        assertTrue(activity.findViewById(R.id.texture_view) instanceof AutoFitTextureView);

        // ZXing reads the QR bitmap as ARGB pixels, then its text is split on '|' into the phone
        // model and an address that must belong to a local network interface.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        String[] parts = text.split("\\|");
        assertEquals(Build.MODEL, parts[0]);
        assertNotNull("an address of this phone", NetworkInterface.getByInetAddress(InetAddress.getByName(parts[1])));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.warningButton).getVisibility());
        // The warning stays while either camera or fine location is missing, and the activity
        // looks at permissions again only after a pause and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.pause().resume();
        assertEquals("location still missing", View.VISIBLE, activity.findViewById(R.id.warningButton).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.warningButton).getVisibility());
        waitFor("the preview", () -> activity.captureSession != null);
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        home = launchHome(false);
        SelfieProActivity activity = home.get();
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // screen the click just opened.
        activity.findViewById(R.id.buttonFind).performClick();
        assertEquals(QRScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.helpButton).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.warningButton).performClick();
        assertEquals(PermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPhoneServesAController() throws Exception {
        home = launchHome(true);
        SelfieProActivity camera = home.get();
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowCameraPreview.frame = frame;

        Bitmap received;
        try (DatagramSocket controller = new DatagramSocket()) {
            // A 50 ms timeout keeps each poll short, so waitFor calls showFrame again until a
            // frame has been sent.
            controller.setSoTimeout(50);
            byte[] command = "GET IMAGE    \r\n".getBytes();
            controller.send(new DatagramPacket(command, command.length, InetAddress.getLoopbackAddress(), UDP_STREAM_PORT));
            byte[] buffer = new byte[20000];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            waitFor("a frame", () -> {
                showFrame(camera);
                try {
                    controller.receive(answer);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            // The reply carries a 50-byte header that starts with the stream marker, then the
            // encoded image, so a 3000-byte answer gives 2950 image bytes.
            assertTrue(new String(buffer, 0, 50).startsWith("$NES.SLFPR:STREAM:"));
            received = BitmapFactory.decodeByteArray(buffer, 50, answer.getLength() - 50);
        }
        assertEquals(200, received.getWidth());
        assertEquals(100, received.getHeight());
        // near allows small colour differences from encoding the red frame.
        assertTrue(near(received.getPixel(100, 50), Color.RED));

        StreamClient stream = StreamClient.getInstance();
        stream.setupRemoteIP(LOOPBACK);
        PhotoClient photos = PhotoClient.getInstance();
        photos.connectToServer(LOOPBACK);
        waitFor("the photo connection", () -> photos.isConnected);
        // GET PHOTO sets StreamServer.isShutt, and the next frame shown clears it again.
        stream.sendPhotoRequest();
        waitFor("GET PHOTO", () -> StreamServer.getInstance().isShutt);
        showFrame(camera);
        assertFalse(StreamServer.getInstance().isShutt);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The JPEG is passed to sendPhoto directly, and PhotoClient receives it over the
        // connection opened above.
        camera.sendPhoto(photo(jpeg(picture), 64, 48));
        waitFor("the photo", () -> photos.getReseivedBitmap() != null);
        assertEquals(64, photos.getReseivedBitmap().getWidth());
        assertEquals(48, photos.getReseivedBitmap().getHeight());

        // A hello from this phone to itself names this model as the controller.
        SelfieProAPI.getInstance().findRemoteCamera(LOOPBACK);
        TextView controlledBy = camera.findViewById(R.id.controlledByTexgView);
        waitFor("the hello", () -> controlledBy.getVisibility() == View.VISIBLE);
        assertEquals("Controlled by " + Build.MODEL, controlledBy.getText().toString());
    }

    @Test
    public void zoomAndFlashCommandsShapeTheNextPhoto() throws Exception {
        home = launchHome(true);
        SelfieProActivity camera = home.get();
        ShadowCameraPreview.frame = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        try (DatagramSocket controller = new DatagramSocket()) {
            // The three commands are sent back to back, and the photo request must see the zoom
            // and flash already applied.
            for (String command : new String[]{"ZOOM IN", "FLASH OFF", "GET PHOTO"}) {
                byte[] bytes = command.getBytes();
                controller.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), UDP_STREAM_PORT));
            }
            waitFor("the photo", () -> {
                showFrame(camera);
                return ShadowCaptureSession.lastCapture != null;
            });
        }
        CaptureRequest photo = ShadowCaptureSession.lastCapture;
        // With the flash off, auto exposure stays on and the flash mode is off.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) photo.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) photo.get(CaptureRequest.FLASH_MODE));
        // zoom 1.5 on the 640x480 sensor: the centre two thirds, truncated
        assertEquals(new Rect(106, 79, 534, 401), photo.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void scannedCameraPhoneOpensTheRemoteCamera() throws Exception {
        home = launchHome(true);
        SelfieProActivity controller = home.get();
        // The value is set as if the QR scanner had returned, and resuming consumes it, leaving an
        // empty string so it is not handled twice.
        SelfieProApp.app.scannedValue = LOOPBACK;
        home.pause().resume();
        assertEquals("", SelfieProApp.app.scannedValue);
        // The connection runs off the main thread, so the test waits for the started activity.
        waitFor("RemoteCamActivity", () -> shadowOf(controller).peekNextStartedActivity() != null);
        assertEquals(RemoteCamActivity.class.getName(), shadowOf(controller).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PhotoClient.getInstance().isConnected);
        // On loopback the remote name is this phone's own model.
        assertEquals(Build.MODEL, SelfieProAPI.getInstance().remoteClientName);
    }

    @Test
    public void cameraPhoneThatDoesNotAnswerGivesAMessage() throws Exception {
        home = launchHome(true);
        // With UDP commands no longer heard, the camera side never answers, so a toast appears
        // instead of RemoteCamActivity.
        SelfieProAPI.getInstance().stopListenToUDPCommand();
        SelfieProApp.app.scannedValue = LOOPBACK;
        home.pause().resume();
        waitFor("the message", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The camera phone could not be reached.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void closingStopsNetworkingOnlyAsTheLastResumedScreen() throws Exception {
        home = launchHome(true);
        assertFalse(portsFree());
        // A second resumed screen means home is no longer the last, so destroying home must leave
        // the ports open.
        ActivityController<RemoteCamActivity> remote = Robolectric.buildActivity(RemoteCamActivity.class).setup();
        home.pause().stop().destroy();
        // The pause gives any shutdown on another thread time to happen, so an open port means it
        // was kept and not just still closing.
        Thread.sleep(500);
        assertFalse("a later screen keeps the connections", portsFree());
        remote.pause().stop().destroy();

        // Home is launched again so that closing it, as the last screen, is what stops the
        // networking.
        home = launchHome(true);
        // closeHome, after this test, waits until all four have stopped.
    }
}
