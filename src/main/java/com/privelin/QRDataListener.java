/*
 * Callback interface that receives detected data as one string.
 */
package com.privelin;

public interface QRDataListener {
  void onDetected(String data);
}
