package com.elvarix.API;

/**
 * Sound from the second phone. RemoteCamActivity keeps a field of it; nothing is streamed yet.
 */
public class AudioStream extends BaseAPIService {
}
