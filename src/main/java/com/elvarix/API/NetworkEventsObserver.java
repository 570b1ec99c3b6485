/*
 * Callbacks that receive a request's result or error, tagged with its Functions value.
 */
package com.elvarix.API;

public interface NetworkEventsObserver {

    void gotResponse(Object packetInfo, SPConstants.Functions function);

    void requestFailedWithError(Object error, SPConstants.Functions function);

}
