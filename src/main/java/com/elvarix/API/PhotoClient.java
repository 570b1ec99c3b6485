/*
 * Receives photos over TCP from a PhotoServer peer and turns them into Bitmaps. connectToServer
 * opens the socket on a background task and, on success, starts a reader thread. That thread
 * loops, reading a 50-byte text header and then the exact number of payload bytes the header
 * announces. Decoded photos are kept in a shared field and announced through EventBus, and
 * listeners then fetch them with getReseivedBitmap. The volatile isConnected flag, the socket
 * streams and the reader reference are shared between the connect and disconnect tasks and the
 * reader thread, and any end of the read loop posts a disconnect event and tears the connection
 * down.
 */
package com.elvarix.API;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.elvarix.selfiepro.SelfieProBaseActivity;
import com.elvarix.tools.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.EventBus;

public class PhotoClient extends BaseAPIService{

    /**
     * Read once when the singleton is built, so later changes to SPConstants.isDebug do not affect
     * it.
     */
    boolean isDebug = SPConstants.isDebug;

    /**
     * Latest decoded photo; the reader thread replaces it on each PHOTO payload and recycles the
     * previous one first.
     */
    Bitmap reseivedBitmap;

    public Bitmap getReseivedBitmap() {
        return reseivedBitmap;
    }

    /**
     * The holder class delays building the single instance until getInstance is first called,
     * relying on JVM class initialisation to build it once.
     */
    private static class SingletonHolder {
        public static final PhotoClient INSTANCE = new PhotoClient();
    }

    public static PhotoClient getInstance() {
        return PhotoClient.SingletonHolder.INSTANCE;
    }

    Socket clientSocket = null;
    OutputStream os = null;
    InputStream is = null;
    /**
     * Volatile because the reader thread's loop condition reads it while the connect and
     * disconnect tasks write it.
     */
    public volatile boolean isConnected;

    private PhotoClient() {

    }

    public void disconnect(){
        // Each resource is closed in its own try, so a failure on one does not leave the others
        // open; clearing isConnected and interrupting the reader makes its loop exit at the next
        // check.
        execute(() -> {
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
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                isConnected = false;
                if (readFromSocketThread != null && readFromSocketThread.isAlive()){
                    readFromSocketThread.stopReading();
                    readFromSocketThread = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    public void connectToServer(String ipAddress) {
        execute(() -> {
            boolean connectFailed = false;
            try{
                clientSocket = new Socket(ipAddress, SPConstants.TCP_PORT);
                os = clientSocket.getOutputStream();
                is = clientSocket.getInputStream();

            } catch (UnknownHostException e) {
                connectFailed = true;
                Log.e(TAG, "UnknownHostException");

            } catch (IOException e) {
                connectFailed = true;
                Log.e(TAG, "e: " + e);

            } catch (Exception e) {
                connectFailed = true;
                e.printStackTrace();
            }
            // isConnected is set before the reader starts because the reader's loop exits at once
            // while it is false.
            if (!connectFailed){
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.CONNECTED_TO_SLAVE));
                isConnected = true;
                readFromSocketThread = new ReadFromSocketThread();
                readFromSocketThread.start();

            }else {
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.CONNECT_FAIL));
            }
        });

    }



    private class ReadFromSocketThread extends Thread {
        @Override
        public void run() {
            while (isConnected && !Thread.interrupted() && clientSocket != null && clientSocket.isConnected()) {
                try{
                    // fixed-size header: prefix:label:size:os, padded with '*'
                    byte[] commandBuffer = new byte[50];
                    // readFully blocks until all 50 header bytes arrive; end of stream throws an
                    // IOException, which clears isConnected and ends the loop.
                    new DataInputStream(is).readFully(commandBuffer);

                    String cmd = new String(commandBuffer);

                    if (cmd.startsWith(SPConstants.NET_PREFIX)){

                        // Example: "$NES.SLFPR:PHOTO:5000:android" padded with '*' splits into the
                        // prefix, label PHOTO, size 5000 and "android****…", so the padding stays
                        // in the last part, which is only tested with startsWith.
                        String[] separateCmd = cmd.split(":");
                        int imageSize = Integer.parseInt(separateCmd[2]);
                        String cmdDataLabel = separateCmd[1];
                        String clientOS = separateCmd[3];

                        byte[] byteBuffer = new byte[2048];
                        int readLen;
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

                        // Asks for at most the remaining byte count so the next header is never
                        // consumed; for 5000 bytes the reads request 2048, 2048 and 904. A -1 ends
                        // the copy early and leaves a short buffer.
                        while (outputStream.size() < imageSize) {
                            readLen = is.read(byteBuffer, 0, Math.min(byteBuffer.length, imageSize - outputStream.size()));
                            if (readLen == -1) {
                                break;
                            }
                            outputStream.write(byteBuffer, 0, readLen);
                        }

                        if (cmdDataLabel.equalsIgnoreCase("PHOTO")){
                            if (reseivedBitmap != null){
                                reseivedBitmap.recycle();
                            }
                            // Below API 19, payloads over 2,000,000 bytes decode at a quarter of
                            // each dimension and those over 1,000,000 at half; bytes from a
                            // non-android sender go through Utils.fixImageOreintation instead.
                            if (clientOS.startsWith("android")){
                                if(Build.VERSION.SDK_INT < 19){
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inTempStorage = new byte[16 * 1024];
                                    if (outputStream.size() > 2000000) {
                                        options.inSampleSize = 4;
                                    } else if (outputStream.size() > 1000000) {
                                        options.inSampleSize = 2;
                                    }
                                    reseivedBitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size(),
                                            options);
                                }else{
                                    reseivedBitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size());
                                }
                            }else{
                                reseivedBitmap = Utils.fixImageOreintation(outputStream.toByteArray());
                            }
                            // The event is posted only when decoding produced a bitmap; listeners
                            // read it through getReseivedBitmap.
                            if (reseivedBitmap != null){
                                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.PHOTO_CLIENT_GET_HQ_PICTURE));
                            }
                        }

                    }else{
                        // A header without the prefix is treated as the end of the connection.
                        isConnected = false;
                        break;
                    }

                }catch (IOException e){
                    if (isDebug)e.printStackTrace();
                    isConnected = false;
                }catch (Exception e){
                    if (isDebug)e.printStackTrace();
                }
            }
            EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.PHOTO_CLIENT_DISCONECT));
            disconnect();
        }

        /**
         * The interrupt is seen by Thread.interrupted() at the top of the loop, not during a
         * blocked read; closing the socket in disconnect is what unblocks a pending read.
         */
        public void stopReading() {
            this.interrupt();
        }
    }

    /**
     * Current reader thread, kept so disconnect can stop it; it is null before connecting and
     * after disconnect.
     */
    public ReadFromSocketThread readFromSocketThread;
}
