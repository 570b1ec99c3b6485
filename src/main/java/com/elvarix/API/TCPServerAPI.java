/*
 * Runs a single-peer TCP server for the app: it accepts one connection on a fixed port, sends
 * image bytes to the peer, and reads back fixed-size text commands. startTCPServer must run first;
 * its background task binds the port, blocks in accept, stores the socket and streams in shared
 * fields, and reads the peer's first command. Each sendStreamImage call writes one image, waits
 * for the next command and turns it into the public flags isReady, isFlash, isShutt and flashMode,
 * which callers poll. Failures are reported as EventBus MessageEvents, and stopTCPServer closes
 * everything.
 */
package com.elvarix.API;

import android.os.AsyncTask;
import android.util.Log;

import com.elvarix.selfiepro.SelfieProBaseActivity;
import com.elvarix.tools.ConcurrentAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.EventBus;

public class TCPServerAPI {

    /**
     * Created anew on each startTCPServer call; stopTCPServer closes it.
     */
    ServerSocket TCPServerSocket = null;
    /**
     * Set by the accept task and shared with the write and read tasks, which dereference it
     * without a null check, so a connection must exist before they run.
     */
    Socket connectedSocket;
    OutputStream os = null;
    InputStream is = null;
    /**
     * True when the peer's latest command began with "GET IMAGE"; cleared at the start of every
     * write, at accept and on stop.
     */
    public boolean isReady;
    public boolean isFlash;
    public boolean isShutt;
    public boolean isConnected;
    /**
     * Meaningful only while isFlash is true: 1 for a command starting "FLASH ON", 2 for "FLASH
     * OFF", and 0 for any other FLASH command.
     */
    public int flashMode;
    String TAG = "TCPServerAPI";

    /**
     * Each stream and the client socket close in their own try, so a failure on one does not stop
     * the later closes; isReady is cleared after all the catches in every case.
     */
    public void stopTCPServer() {
        try {
            if (TCPServerSocket != null)
                TCPServerSocket.close();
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

                if (connectedSocket != null) {
                    try {
                        connectedSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        isReady = false;
    }

    /**
     * Private so that getInstance is the only way to reach the shared state.
     */
    private TCPServerAPI() {
    }

    /**
     * The write and the reply read happen on a background task; the outcome shows up only later in
     * the flags or as a DISCONNECTED event.
     */
    public void sendStreamImage(byte[] d) {
        try {
            ConcurrentAsyncTask.execute(new PrepareWriteDataTask(), d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startTCPServer() {
        Log.i(TAG, "startTCPServer()->");
        ConcurrentAsyncTask.execute(new PrepareAcceptConnectionTask());
    }


    private class PrepareWriteDataTask extends AsyncTask<Object, Object, Object> {
        String command;
        boolean isError = false;
        boolean isClosed = false;
        byte[] imageData;

        @Override
        protected Integer doInBackground(Object... message) {
            // Cleared before writing so a poller sees false until onPostExecute has parsed the
            // peer's reply.
            isReady = false;
            isFlash = false;
            isShutt = false;
            imageData = (byte[]) message[0];
            Log.i(TAG, "PrepareWriteDataTask" + imageData.length);
            if (!connectedSocket.isClosed()) {
                try {
                    os.write(imageData);
                    os.flush();
                    Log.i(TAG, "available" + is.available());
                    byte[] b = new byte[SPConstants.NET_COMMAND_SIZE];
                    // readFully blocks until exactly NET_COMMAND_SIZE bytes arrive, so the peer
                    // must send commands of that length; end of stream first throws EOFException
                    // and sets isError.
                    new DataInputStream(is).readFully(b);
                    // Decoded with the platform default charset, trailing padding included, which
                    // is why later checks use startsWith.
                    command = new String(b);
                    Log.i(TAG, "PrepareWriteDataTask.command" + command);
                } catch (Exception ex) {
                    isError = true;
                    // Every exception type lands here, not only unknown-host errors.
                    Log.e(TAG, "UnknownHostException");
                }
            } else {
                isClosed = true;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Object data) {
            // A closed socket and an I/O error are handled the same way, by posting DISCONNECTED.
            if (isClosed) {
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.DISCONNECTED));
            } else if (!isError) {
                // Prefix matches on the padded command; a command matching none of the branches
                // leaves all three flags false.
                if (command.startsWith("GET IMAGE")) {
                    isReady = true;
                }else if (command.startsWith("FLASH")){
                    isFlash = true;
                    flashMode = 0;
                    // For example, a command starting "FLASH ON" gives isFlash true and flashMode
                    // 1.
                    if (command.startsWith("FLASH ON")){
                        flashMode = 1;
                    }else if (command.startsWith("FLASH OFF")){
                        flashMode = 2;
                    }
                }else if (command.startsWith("GET PHOTO")){
                    isShutt = true;
                }
                Log.i(TAG, "PrepareWriteDataTask.isReady" + isReady);
                Log.i(TAG, "PrepareWriteDataTask.isFlash" + isFlash);
                Log.i(TAG, "PrepareWriteDataTask.isShutt" + isShutt);
            } else {
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.DISCONNECTED));
            }
        }

    }

    /**
     * Sends a text command itself and drains the reply instead of writing image data, then maps
     * the command to a UI event on success.
     */
    private class PrepareReadDataTask extends AsyncTask<Object, Object, Object> {
        String command;
        boolean isError = false;
        boolean isClosed = false;

        @Override
        protected Integer doInBackground(Object... params) {
            command = (String) params[0];
            Log.i(TAG, "PrepareSendImageRequestTask" + command);
            if (!connectedSocket.isClosed()) {
                try {
                    // Image requests are delayed by 200 ms before being written.
                    if (command.startsWith("GET IMAGE")) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    os.write(command.getBytes());
                    os.flush();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] b = new byte[512];

                    // read until the stream ends or no more data is pending
                    while ((nRead = is.read(b, 0, b.length)) != -1) {
                        if (is.available() > 0) {
                            buffer.write(b, 0, nRead);
                        } else {
                            break;
                        }
                    }
                } catch (UnknownHostException ex) {
                    isError = true;
                    Log.e(TAG, "UnknownHostException");
                } catch (IOException ex) {
                    isError = true;
                    Log.e(TAG, "e: " + ex);
                }
            } else {
                isClosed = true;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Object data) {
            if (isClosed) {
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.DISCONNECTED));
            } else if (!isError) {
                // Only "GET IMAGE" and "GET PHOTO" produce events; any other successful command
                // posts nothing.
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
     * Performs the blocking bind, accept and first read off the UI thread.
     */
    private class PrepareAcceptConnectionTask extends AsyncTask<Object, Object, Object> {
        String command;

        @Override
        protected Integer doInBackground(Object... message) {
            // Reset before blocking so pollers see a clean state while waiting for a peer.
            isConnected = false;
            isReady = false;
            isFlash = false;
            isShutt = false;
            try {
                TCPServerSocket = new ServerSocket(SPConstants.TCP_PORT);
                Log.i(TAG, "Waiting...");
                // Blocks until a peer connects; closing the server socket from stopTCPServer ends
                // the wait with an exception caught below.
                connectedSocket = TCPServerSocket.accept();
                is = connectedSocket.getInputStream();
                os = connectedSocket.getOutputStream();
                byte[] b = new byte[SPConstants.NET_COMMAND_SIZE];
                // The first command is read before the connection is reported, so an opening "GET
                // IMAGE" leaves isReady set and the first image can be sent at once.
                new DataInputStream(is).readFully(b);
                Log.i(TAG, "available" + is.available());
                command = new String(b);
                Log.i(TAG, "PrepareAcceptConnectionTask.command" + command);
                if (command.startsWith("GET IMAGE")) {
                    Log.i(TAG, "command" + command);
                    isReady = true;
                }
            } catch (Exception e) {
                // Bind, accept and read failures are only printed; onPostExecute decides success
                // from the socket state alone.
                e.printStackTrace();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Object data) {
            // A socket that was accepted counts as connected even if the first command read then
            // failed.
            if (connectedSocket != null && connectedSocket.isConnected()) {
                Log.i(TAG, "isConnected=true");
                isConnected = true;
            } else {
                EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.CONNECT_FAIL));
            }
        }
    }

    /**
     * The holder class is initialised only on the first getInstance call, and class initialisation
     * runs once, so a single instance is created.
     */
    private static class SingletonHolder {
        public static final TCPServerAPI INSTANCE = new TCPServerAPI();
    }

    public static TCPServerAPI getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
