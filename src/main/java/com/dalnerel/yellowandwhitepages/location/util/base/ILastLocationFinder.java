package com.dalnerel.yellowandwhitepages.location.util.base;

import android.location.Location;
import android.location.LocationListener;

/**
 * Interface definition for an API specific implementation to finding a user's
 * last known location.
 * 
 */
public interface ILastLocationFinder {

  /**
   * Return the current best estimate of the last known location.
   * 
   * @param minDistance
   * @param minTime
   */
  Location getLastBestLocation(int minDistance, long minTime);

  /**
   * Sets the listener to notify of location changes; cancel() removes any listener still pending.
   */
  void setChangedLocationListener(LocationListener oneShotLocationUpdateListener);

  /** Cancel any pending registered location listeners */
  void cancel();

}
