package com.bralanor.nae.NativeAttributionModule.Attribution.state;

import android.content.Context;
import android.os.Bundle;

/**
 * The work of one attribution state. A processor reports through the callback, which moves the
 * machine on.
 */
public interface IAttributionStateProcessor {

    void process(Context context, Bundle data, Callback callback);

    interface Callback {

        void onFingerprintAvailable(String fingerprint, Bundle data);

        void onAttributionComplete(boolean isSuccess);

        void onMovedToState(AttributionState state, Bundle data);
    }
}
