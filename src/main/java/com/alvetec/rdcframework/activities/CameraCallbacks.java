/*
 * Two no-argument callbacks that report picture capture as failed or taken.
 */
package com.alvetec.rdcframework.activities;

public interface CameraCallbacks {
  void pictureFailed();
  void pictureTaken();
}
