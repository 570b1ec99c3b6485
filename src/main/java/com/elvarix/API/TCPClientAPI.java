/*
 * Talks to the remote device over one TCP connection to TCP_PORT, sending text commands and
 * reading image replies. connectToServer must succeed first, because it fills the shared socket
 * and stream fields every command task uses and reports CONNECTED_TO_SLAVE or CONNECT_FAIL on the
 * EventBus. Each command runs as its own background task that writes the command, reads until a
 * JPEG end and decodes the bytes into reseivedBitmap; image and photo requests then post an event
 * naming their result. Locking on the instance keeps one command and its reply on the streams at a
 * time. After disconnect, every command task reports DISCONNECTED.
 */
package com.elvarix.API;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.elvarix.selfiepro.SelfieProBaseActivity;
import com.elvarix.tools.ConcurrentAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.EventBus;

public class TCPClientAPI {

    String TAG = "TCPClientAPI";

    /**
     * All five commands share one padded width and end in CR LF.
     */
    String GET_PHOTO_COMMAND = "GET PHOTO    \r\n";
    String GET_STRAEM_IMAGE_COMMAND = "GET IMAGE    \r\n";

    String FLASH_ON_COMMAND = "FLASH ON     \r\n";
    String FLASH_OFF_COMMAND = "FLASH OFF    \r\n";
    String FLASH_AUTO_COMMAND = "FLASH Auto   \r\n";

    /**
     * Shared by every task and set only by the connect task, so the fields stay null until a
     * connection has been attempted.
     */
    Socket sock = null;
    OutputStream os = null;
    InputStream is = null;

    public Bitmap getReseivedBitmap() {
        return reseivedBitmap;
    }

    /**
     * Replaced after every completed read; the events posted here carry only a function code, so
     * receivers fetch the image through getReseivedBitmap.
     */
    Bitmap reseivedBitmap;

    public static TCPClientAPI getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TCPClientAPI() {

    }

    private static class SingletonHolder {
        public static final TCPClientAPI INSTANCE = new TCPClientAPI();
    }

    /**
     * Each close has its own try so one failure still lets the rest close; the fields are kept,
     * and it is the closed socket that later tasks detect.
     */
    public void disconnect() {
        try {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectToServer(String remoteAdress) {
        // The result comes back as an EventBus event, not as a return value.
        ConcurrentAsyncTask.execute(new PrepareConnectToServerTask(), remoteAdress);
    }

    public void sendImageRequest() {
        Log.i(TAG, "SendImageRequest()->");
        ConcurrentAsyncTask.execute(new PrepareSendMessageTask(), GET_STRAEM_IMAGE_COMMAND);
    }

    public void sendPhotoRequest() {
        Log.i(TAG, "sendPhotoRequest()->");
        ConcurrentAsyncTask.execute(new PrepareSendMessageTask(), GET_PHOTO_COMMAND);
    }

    public void sendFlashCommand(int command) {
        Log.i(TAG, "sendFlashCommand()->");
        // Maps 1 to ON, 2 to OFF and any other value to Auto.
        String flashCommand = command == 1 ? FLASH_ON_COMMAND : command == 2 ? FLASH_OFF_COMMAND : FLASH_AUTO_COMMAND;
        ConcurrentAsyncTask.execute(new PrepareSendMessageTask(), flashCommand);
    }

    private class PrepareConnectToServerTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set in the background and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        boolean isError = false;

        @Override
        protected Integer doInBackground(Object... params) {
            String remoteAdress = (String) params[0];

            Log.i(TAG, "Connecting..." + remoteAdress);
            try {

                sock = new Socket(remoteAdress, SPConstants.TCP_PORT);

                os = sock.getOutputStream();
                is = sock.getInputStream();

                Log.i(TAG, "Connected");
            } catch (UnknownHostException e) {
                isError = true;
                Log.i(TAG, "UnknownHostException");
            } catch (IOException e) {
                isError = true;
                Log.i(TAG, "e: " + e);
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isError) {
                // Only a failed socket creation or stream fetch reaches the failure event.
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.CONNECTED_TO_SLAVE));
            } else {
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.CONNECT_FAIL));
            }
        }
    }

    private class PrepareSendMessageTask extends AsyncTask<Object, Object, Object> {
        boolean isError = false;
        boolean isClosed = false;

        String command;

        @Override
        protected Integer doInBackground(Object... params) {
            command = (String) params[0];

            Log.i(TAG, "PrepareSendImageRequestTask" + command);
            // isClosed reports only a close made on this side, so a peer that went away shows up
            // as a read error or end of stream instead.
            if (!sock.isClosed()) {
                try {
                    // Only stream requests wait 200 ms, and they wait before taking the lock.
                    if (command.startsWith("GET IMAGE")) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // one command and its answer at a time on the shared streams
                    synchronized (TCPClientAPI.this) {
                        os.write(command.getBytes());
                        os.flush();

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        int bytesRead;
                        byte[] buffer = new byte[512];

                        // Every command, flash included, waits for a reply read this way; end of
                        // stream also ends the loop, and whatever arrived is decoded.
                        while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                            // the image has no size ahead of it: it is whole at the JPEG end marker
                            byte[] got;
                            // The end marker counts only when no further bytes are already
                            // waiting.
                            if (is.available() <= 0 && (got = bos.toByteArray()).length > 1
                                    && got[got.length - 2] == (byte) 0xFF && got[got.length - 1] == (byte) 0xD9) {
                                break;
                            }
                        }
                        // Bytes that do not form an image decode to null without setting isError,
                        // so the task still reports success.
                        reseivedBitmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());
                    }
                } catch (UnknownHostException e) {
                    isError = true;
                    Log.e(TAG, "UnknownHostException");
                } catch (IOException e) {
                    isError = true;
                    Log.e(TAG, "e: " + e);
                }
            } else {
                isClosed = true;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A locally closed socket and a read or write error both report DISCONNECTED.
            if (isClosed) {
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.DISCONNECTED));
                return;
            } else if (!isError) {
                // Flash commands that succeed post no event.
                if (command.startsWith("GET IMAGE")) {
                    EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.GET_IMAGE_STREAM));
                } else if (command.startsWith("GET PHOTO")) {
                    EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.GET_HQ_PICTURE));
                }
            } else {
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.DISCONNECTED));
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, and the second decodes with a
     * power-of-two sample size that brings the longer side near 800 pixels. Any exception yields
     * null.
     */
    private Bitmap decodeByteArray(ByteArrayOutputStream bitmap) {
        Bitmap outBitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();

            opts.inJustDecodeBounds = true;
            opts.inPurgeable = true;
            BitmapFactory.decodeByteArray(bitmap.toByteArray(), 0, bitmap.size(), opts);

            int maxSize = 800;
            int scale = 1;
            // The scale is 2 raised to round(log2(longest side / 800)). A 3000-pixel side gives
            // log2(3.75) of about 1.9, so the scale is 4 and the result about 750 pixels. A
            // 1000-pixel side gives about 0.32, so the scale stays 1.
            if (opts.outHeight > maxSize || opts.outWidth > maxSize) {
                scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize /
                        (double) Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)));
            }

            opts = new BitmapFactory.Options();
            opts.inSampleSize = scale;
            opts.inTempStorage = new byte[16 * 1024];
            opts.inPurgeable = true;

            outBitmap = BitmapFactory.decodeByteArray(bitmap.toByteArray(), 0, bitmap.size(), opts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outBitmap;
    }

}
