/*
 * Checks small components under native graphics mode, so that Bitmap compression, decoding and
 * rotation really run on pixels. The components are the progress dialog, EXIF-based photo
 * rotation, NetMessage parsing and serialising, AutoFitTextureView measuring, HelpRow text and the
 * Kotlin toast helper. Each test builds its own objects and shares no state.
 */
package com.elvarix.selfiepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvarix.API.model.NetMessage;
import com.elvarix.tools.Utils;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The small parts that the screens and the API call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {

    @Test
    public void progressDialogShowsOnceAndHides() {
        // Any SelfieProBaseActivity can host the dialog; RemoteCamActivity is used here.
        SelfieProBaseActivity activity = Robolectric.buildActivity(RemoteCamActivity.class).setup().get();
        activity.showProgress(1);
        // The dialog is shown through the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
        activity.showProgress(2);
        shadowOf(Looper.getMainLooper()).idle();
        // A second showProgress reuses the dialog already on screen instead of opening another
        // one.
        assertSame(progress, ShadowDialog.getLatestDialog());
        activity.hideProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        // After hideProgress(1), the same dialog is hidden.
        assertFalse(progress.isShowing());
    }

    @Test
    public void photosAreTurnedByTheirExifOrientation() {
        Bitmap landscape = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        byte[] plain = AppTestSupport.jpeg(landscape);
        // An APP1 segment with one EXIF tag: orientation (0x0112) 6, "right top".
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        // The EXIF segment is spliced in right after the first two bytes, which are the JPEG
        // start-of-image marker. Its length field of 34 counts the 36 segment bytes minus the 2
        // marker bytes.
        ByteArrayOutputStream rotated = new ByteArrayOutputStream();
        rotated.write(plain, 0, 2);
        rotated.write(exif, 0, exif.length);
        rotated.write(plain, 2, plain.length - 2);

        // Orientation 6 requires a 90-degree turn, so the 40x20 image comes back as 20x40.
        Bitmap turned = Utils.fixImageOreintation(rotated.toByteArray());
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // Without an orientation tag, the image keeps its width of 40.
        assertEquals("no orientation tag", 40, Utils.fixImageOreintation(plain).getWidth());

        Bitmap quarter = Utils.rotateImage(landscape, 90);
        assertEquals(20, quarter.getWidth());
        assertEquals(40, quarter.getHeight());
    }

    @Test
    public void netMessageParsesAndSerializes() {
        // The string "4,15,GET IMAGE" parses as type ordinal 4 (Command), length 15, and the rest
        // as the command. Serialize rebuilds the same string, and "0,7", which has no third field,
        // leaves command null.
        NetMessage message = new NetMessage("4,15,GET IMAGE");
        assertEquals(NetMessage.Type.Command.ordinal(), message.getType());
        assertEquals(15, message.length);
        assertEquals("GET IMAGE", message.command);
        assertEquals("4,15,GET IMAGE", message.Serialize());
        assertNull(new NetMessage("0,7").command);
    }

    @Test
    public void autoFitTextureViewFitsItsRatioInTheBox() {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // With no ratio set, the view takes the full 1920 height it was given.
        assertEquals(1920, view.getMeasuredHeight());
        view.setAspectRatio(3, 4);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // With a 3:4 ratio in a 1080x1920 box, the width stays 1080 and the height becomes
        // 1080*4/3 = 1440.
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(1440, view.getMeasuredHeight());
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        // In a 1920x1080 box, the height caps at 1080, so the width becomes 1080*3/4 = 810.
        assertEquals(810, view.getMeasuredWidth());
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-1, 4));
    }

    @Test
    public void helpRowAndToastShowTheirText() {
        // A plain AppCompatActivity is enough to host the row and the toast.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HelpRow row = new HelpRow(activity);
        row.setText("Scan the code");
        assertEquals("Scan the code", ((TextView) row.findViewById(R.id.helpRowText)).getText().toString());
        // The toast helper is a Kotlin top-level function, so Java calls it through the file's
        // generated class.
        SelfieProXActivityKt.showToast(activity, "Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
