/*
 * Holds static image helpers. One saves a Bitmap as a JPEG under Pictures/selfiepro with an unused
 * numeric name. Another rotates a Bitmap. A third decodes JPEG bytes and applies their EXIF
 * orientation. The save helper reports any exception as false, and the orientation helper returns
 * null on any exception.
 */
package com.elvarix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class Utils {

    public static boolean saveImageToGallery(Context context,Bitmap bitmap){
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // The whole image is encoded in memory at full quality before any directory or file is
            // touched.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

            // Pictures and then its selfiepro subfolder are created one level at a time, because
            // mkdir makes only the last level.
            File fPath = new File("" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            try {
                if (!fPath.exists()) {
                    fPath.mkdir();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            File fPathSelfiepro = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "selfiepro");

            try {
                if (!fPathSelfiepro.exists()) {
                    fPathSelfiepro.mkdir();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }


            // pick random file names until one is not taken yet
            Random rnd = new Random(999999999);
            // The Random has a constant seed, so every call walks the same name sequence and skips
            // names left by earlier saves.
            boolean flagContinue=true;
            while (flagContinue) {
                File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "selfiepro" + File.separator + rnd.nextInt() + ".jpg");
                // The loop ends at the first candidate name that does not exist yet, and that name
                // receives the bytes.
                flagContinue = f.exists();

                if (!flagContinue) {
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(outStream.toByteArray());
                    fo.close();
                    // The scanner is handed the context and the finished file once the stream is
                    // closed.
                    new SingleMediaScanner(context, f);

                }
            }

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The rotation is in degrees, and createBitmap sizes the result to the rotated bounds, so a
     * 100x50 source turned 90 degrees comes back 50x100, with filtering on.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Decodes JPEG bytes and applies their EXIF orientation, if they have one. Returns null when
     * the bytes do not decode or their metadata can't be read.
     */
    public static Bitmap fixImageOreintation(byte[] imageData){
        try {
            // Metadata is parsed from a separate stream over the same array, so decoding below
            // still starts from byte 0.
            Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(new ByteArrayInputStream(imageData)), false);

            Bitmap bitmap=null;
            //downsample large images on older devices
            if (Build.VERSION.SDK_INT < 19) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inTempStorage = new byte[16 * 1024];
                // Size thresholds in bytes: 2,500,000 gives inSampleSize 4 (a quarter of each
                // side), 1,500,000 gives 2, and 1,000,000 or less decodes at full size.
                if (imageData.length > 2000000) {
                    opt.inSampleSize = 4;
                } else if (imageData.length > 1000000) {
                    opt.inSampleSize = 2;

                }

                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length,opt); //decode the bitmap from the byte array
            } else {
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length); //decode the bitmap from the byte array
            }



            ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
            // Without an IFD0 directory or an orientation tag, the decoded bitmap is returned as
            // is.
            if(directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                Matrix matrix = new Matrix();
                // EXIF values 1 to 8 map to a rotation, and the mirrored values (2, 4, 5, 7) add a
                // horizontal flip after it; unknown values leave the matrix as identity.
                switch (orientation) {
                    case 1:
                        break; // top left
                    case 2:
                        matrix.postScale(-1, 1);
                        break; // top right
                    case 3:
                        matrix.postRotate(180);
                        break; // bottom right
                    case 4:
                        matrix.postRotate(180);
                        matrix.postScale(-1, 1);
                        break; // bottom left
                    case 5:
                        matrix.postRotate(90);
                        matrix.postScale(-1, 1);
                        break; // left top
                    case 6:
                        matrix.postRotate(90);
                        break; // right top
                    case 7:
                        matrix.postRotate(270);
                        matrix.postScale(-1, 1);
                        break; // right bottom
                    case 8:
                        matrix.postRotate(270);
                        break; // left bottom
                    default:
                        break; // Unknown
                }
                // If decoding gave null, getWidth throws here, and the catch below turns that into
                // a null result.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            return bitmap;

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;

    }

}
