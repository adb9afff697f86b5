/*
 * Singleton holding the current attribution state and type. It queues process requests onto one
 * worker thread and serves as the callback through which state processors advance. The starting
 * state comes from Storage: completed when stored data exists, else uninitialized. Each transition
 * merges the latest input bundle with the new data and immediately runs the new state's process on
 * the reporting thread, so states chain synchronously. Registered listeners receive a single
 * completion or failure result and are then cleared.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution.state;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bralanor.nae.NativeAttributionModule.Attribution.NativeAppAttributionCallback;
import com.bralanor.nae.NativeAttributionModule.Device;
import com.bralanor.nae.NativeAttributionModule.Storage.Storage;
import com.bralanor.nae.NativeAttributionModule.util.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState.STATE_ATTRIBUTION_COMPLETED;
import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState.STATE_ATTRIBUTION_UNAVAILABLE;
import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState.STATE_UNINITIALIZED;

public class AttributionStateMachine implements IAttributionStateProcessor.Callback {
    private static final String TAG = "AttributionStateMachine";
    private AttributionState currentAttributionState;
    private AttributionType currentAttributionType;
    private static AttributionStateMachine instance;
    private static Object instanceCreationLock = new Object();
    private Context context;
    private Bundle inputData = null;
    private List<NativeAppAttributionCallback> nativeAppAttributionCallback;
    // One thread for every process call, so calls run one after another.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AttributionStateMachine(Context context) {
        this.context = context;
        nativeAppAttributionCallback = new ArrayList<>();
        currentAttributionState = deriveCurrentAttributionState();
        // The derived state is only uninitialized or completed, so a fresh instance gets
        // TYPE_INVALID without stored data and TYPE_UNKNOWN with it.
        if (currentAttributionState == STATE_UNINITIALIZED || currentAttributionState == STATE_ATTRIBUTION_UNAVAILABLE) {
            currentAttributionType = AttributionType.TYPE_INVALID;
        } else {
            currentAttributionType = AttributionType.TYPE_UNKNOWN;
        }
    }

    /**
     * The context from the first call is kept; later calls return that instance whatever context
     * they pass.
     */
    public static synchronized AttributionStateMachine getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceCreationLock) {
                if (instance == null) {
                    instance = new AttributionStateMachine(context);
                }
            }
        }

        return instance;
    }

    private AttributionState deriveCurrentAttributionState() {
        if (!Storage.getInstance(context).hasNaeData()) {
            return STATE_UNINITIALIZED;
        }
        return STATE_ATTRIBUTION_COMPLETED;
    }

    public void process(final Bundle data, NativeAppAttributionCallback nativeAppAttributionCallback) {
        Log.i(TAG, "process: " + data);
        // Overwritten by each call, so transitions merge whichever input bundle was given last.
        inputData = data;
        synchronized (this.nativeAppAttributionCallback) {
            // Null listeners and ones already registered, by equals, are not added.
            if (nativeAppAttributionCallback!=null && !this.nativeAppAttributionCallback.contains(nativeAppAttributionCallback))
                this.nativeAppAttributionCallback.add(nativeAppAttributionCallback);
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // While the state is intermediate the task does nothing, but the listener added
                // above still gets the next completion result.
                if (!currentAttributionState.isIntermediateState()) {
                    Device device = Device.getInstance(context);
                    if (device.getAdvId() == null) {
                        device.setAdvId(UserUtils.getAdvId(context));
                    }
                    if (device.getLat() == null) {
                        device.setLat(UserUtils.getLAT(context));
                    }
                    Log.i(TAG, "run: " + String.valueOf(data));
                    currentAttributionState.process(context, data, AttributionStateMachine.this);
                }
            }
        });
    }

    public AttributionState getCurrentAttributionState() {
        return currentAttributionState;
    }

    public void setCurrentAttributionState(AttributionState attributionState) {
        this.currentAttributionState = attributionState;
    }

    @Override
    public void onFingerprintAvailable(String fingerprint, Bundle data) {
        String fingerprintType = data.getString("fingerprint_type");
        currentAttributionType = AttributionType.TYPE_UNKNOWN;
        try {
            currentAttributionType = AttributionType.valueOf(fingerprintType);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttributionComplete(boolean isSuccess) {
        if (nativeAppAttributionCallback!=null){
            synchronized (nativeAppAttributionCallback) {
                if (isSuccess){
                    for (NativeAppAttributionCallback callback : nativeAppAttributionCallback){
                        callback.onAttributionCompleted();
                    }
                    nativeAppAttributionCallback.clear();
                } else {
                    for (NativeAppAttributionCallback callback : nativeAppAttributionCallback){
                        callback.onAttributionFailed();
                    }
                    nativeAppAttributionCallback.clear();
                }
            }
        }
    }

    @Override
    public void onMovedToState(AttributionState state, Bundle data) {
        // The state is set before its process runs. Keys from the new data override the input
        // keys, and a null data bundle passes on a copy of the input alone.
        currentAttributionState = state;
        Bundle outputBundle = new Bundle();
        if (inputData != null) {
            outputBundle.putAll(inputData);
        }
        if (data != null) {
            outputBundle.putAll(data);
        }
        currentAttributionState.process(context, outputBundle, this);
    }
}
