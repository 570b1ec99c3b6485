/*
 * Shared settings for the photo link: ports, packet and header sizes, the header prefix and a
 * debug flag, plus the Functions codes that serve as EventBus event identifiers.
 */
package com.elvarix.API;

public class SPConstants {
	public static boolean isDebug = false;
	static int UDP_PORT = 7779;
	static int TCP_PORT = 5005;
	static int UDP_STREAM_PORT = 7770;
	static int UDP_PACKET_LENGTH = 9000;
	static int NET_COMMAND_SIZE = 15;
	static String NET_PREFIX = "$NES.SLFPR";

	public enum Functions {
		GET_HOTSPOT_NAME(0),
		WAIT_TO_UDP_BROADCAST(1),
		FIND_REMOTE_CAMERA(2),
		SEND_ACCESS_ENABLE(3),
		CONNECTED_TO_SLAVE(4),
		DISCONNECTED(5),
		GET_IMAGE_STREAM(6),
		GET_HQ_PICTURE(7),
		ReceiveImageFromServer(8),
		SendResourceToClient(9),
		CONNECT_FAIL(10),
		StopTCPServer(11),
		READY_TO_RECEIVE(12),
        PHOTO_SERVER_DISCONECT(13),
        PHOTO_CLIENT_GET_HQ_PICTURE(14),
        PHOTO_CLIENT_DISCONECT(15);


		int value;

		/**
		 * Each constant's value matches its position in the list, from 0 to 15.
		 */
		Functions(int value){
			this.value = value;
		}

		public int getValue(){
			return this.value;
		}

	}


}
