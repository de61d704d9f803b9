package com.dalnerel.yellowandwhitepages;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's ResultReceiver shadow, which hands a result over on the sender's
 * thread (a service's worker), so that results reach the receiver's handler, as on a device.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiver {
}
