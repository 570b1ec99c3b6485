package com.elvarix.API;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.elvarix.selfiepro.SelfieProApp;
import com.elvarix.selfiepro.SelfieProBaseActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.greenrobot.eventbus.EventBus;

/**
 * The hello between the two phones on UDP_PORT. The camera phone listens for a controller's name
 * and answers with its own; the controller sends its name to the scanned address and waits for the
 * answer.
 */
public class SelfieProAPI extends BaseAPIService {

    static final int HELLO_TIMEOUT = 3000;

    /** The other phone's name, from its hello or its answer. */
    public String remoteClientName = "";

    DatagramSocket udpCommandSocket;

    private static class SingletonHolder {
        public static final SelfieProAPI INSTANCE = new SelfieProAPI();
    }

    public static SelfieProAPI getInstance() {
        return SelfieProAPI.SingletonHolder.INSTANCE;
    }

    private SelfieProAPI() {
    }

    /** The name of the Wi-Fi network this phone is on, without quotes. */
    public String getHotspotName() {
        WifiManager wifiMgr = (WifiManager) SelfieProApp.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.getConnectionInfo().getSSID().replace("\"", "");
    }

    /** Camera phone: answers each controller's hello until stopListenToUDPCommand. */
    public void listenToUDPCommand() {
        execute(() -> {
            DatagramSocket socket = new DatagramSocket(SPConstants.UDP_PORT);
            udpCommandSocket = socket;
            byte[] buffer = new byte[SPConstants.UDP_PACKET_LENGTH];
            try {
                while (!socket.isClosed()) {
                    DatagramPacket hello = new DatagramPacket(buffer, buffer.length);
                    socket.receive(hello);
                    remoteClientName = new String(buffer, 0, hello.getLength());
                    byte[] name = Build.MODEL.getBytes();
                    socket.send(new DatagramPacket(name, name.length, hello.getSocketAddress()));
                    EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.SEND_ACCESS_ENABLE));
                }
            } catch (IOException e) {
                if (SPConstants.isDebug) Log.d(TAG, "listenToUDPCommand: " + e);
            }
        });
    }

    public void stopListenToUDPCommand() {
        if (udpCommandSocket != null) {
            udpCommandSocket.close();
            udpCommandSocket = null;
        }
    }

    /** Controller: says hello to the camera phone at this address. */
    public void findRemoteCamera(String address) {
        execute(() -> {
            SPConstants.Functions result = SPConstants.Functions.CONNECT_FAIL;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(HELLO_TIMEOUT);
                byte[] name = Build.MODEL.getBytes();
                socket.send(new DatagramPacket(name, name.length, InetAddress.getByName(address), SPConstants.UDP_PORT));
                byte[] buffer = new byte[SPConstants.UDP_PACKET_LENGTH];
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                remoteClientName = new String(buffer, 0, answer.getLength());
                result = SPConstants.Functions.FIND_REMOTE_CAMERA;
            } catch (IOException e) {
                if (SPConstants.isDebug) Log.d(TAG, "findRemoteCamera: " + e);
            }
            EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(result));
        });
    }
}
