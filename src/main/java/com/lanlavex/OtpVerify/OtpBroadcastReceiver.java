/*
 * Turns SMS Retriever broadcasts into React Native device events. onReceive checks the broadcast
 * action and the status in its extras, then passes either the SMS text or a fixed timeout string
 * to receiveMessage. receiveMessage emits that string to JavaScript under one event name, using
 * the React context given at construction, and only once that context has an active JavaScript
 * instance.
 */
package com.lanlavex.OtpVerify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class OtpBroadcastReceiver extends BroadcastReceiver {
    /**
     * Both the SMS text and the timeout string arrive under this one event name, so JavaScript
     * listeners must tell them apart by content.
     */
    private static final String EVENT = "com.lanlavex.otpVerify:otpReceived";
    private static final String TAG = "RNOtpVerify";
    private ReactApplicationContext mContext;

    public OtpBroadcastReceiver(ReactApplicationContext reactContext) {
        mContext = reactContext;
    }

    private void receiveMessage(String otp) {
        Log.v(TAG, "ReceiveMessage called");
        if (mContext == null) {
            return;
        }

        // Without an active bridge getJSModule cannot deliver anything, so a message that arrives
        // at this point is dropped rather than queued.
        if (!mContext.hasActiveCatalystInstance()) {
            return;
        }
        Log.v(TAG, "ReceiveMessage start");
        WritableNativeMap params = new WritableNativeMap();
        params.putString("message", otp);

        mContext
                .getJSModule(RCTDeviceEventEmitter.class)
                .emit(EVENT, otp);
        Log.v(TAG, "ReceiveMessage done");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Broadcast received");
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if (status == null) {
                return;
            }
            // Only SUCCESS and TIMEOUT produce an event; any other status code falls through
            // silently.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    receiveMessage(message);
                    Log.d(TAG, "SMS message received");
                    break;
                case CommonStatusCodes.TIMEOUT:
                    Log.d(TAG, "Timeout error");
                    receiveMessage("Timeout Error.");
                    break;
            }
        }
    }
}
