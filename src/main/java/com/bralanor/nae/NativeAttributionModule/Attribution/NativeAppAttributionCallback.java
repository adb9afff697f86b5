package com.bralanor.nae.NativeAttributionModule.Attribution;

/**
 * Told once when an attribution run ends, with success or failure.
 */
public interface NativeAppAttributionCallback {

    void onAttributionCompleted();

    void onAttributionFailed();
}
