/*
 * Forwards each result delivered to this ResultReceiver to whatever Receiver is set at delivery
 * time. A caller can swap or clear that receiver with setReceiver while the sender keeps the same
 * object.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A {@link ResultReceiver} that passes results on to the {@link Receiver} set on it, on the
 * handler's thread. Results that arrive while no receiver is set are dropped.
 */
public class DetachableResultReceiver extends ResultReceiver {
    private static final String TAG = "DetachableResultReceiver";

    private Receiver mReceiver;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Passing null detaches; later results are logged and dropped.
     */
    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        } else {
            Log.v(TAG, "No receiver for result " + resultCode);
        }
    }
}
