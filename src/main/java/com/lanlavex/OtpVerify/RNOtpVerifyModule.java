/*
 * Exposes SMS Retriever control to React Native. getOtp starts the Play services retriever and
 * resolves a promise once it is listening, while an OtpBroadcastReceiver registered on the current
 * activity forwards each arriving SMS as an event. isReceiverRegistered records whether the
 * receiver is registered, so registerReceiver and unregisterReceiver can be called repeatedly
 * without doubling up. The lifecycle listener unregisters on host pause and destroy. getHash
 * returns the app signature hashes computed by AppSignatureHelper.
 */
package com.lanlavex.OtpVerify;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class RNOtpVerifyModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private BroadcastReceiver mReceiver;
  private final ReactApplicationContext reactContext;
  private boolean isReceiverRegistered = false;
  private final static String TAG = "RNOtpVerify";

  public RNOtpVerifyModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;

    Log.v(TAG, "Contructor called.");
    getReactApplicationContext().addLifecycleEventListener(this);
    // This only succeeds if an activity is already current; otherwise registerReceiver returns
    // early with the flag still false, and a later call from JavaScript can retry.
    registerReceiver();
    // The signatures are computed and discarded here, and any exception is only logged, so
    // construction never fails on it.
    getHashDummy();
  }

  @ReactMethod
  public void getOtp (Promise promise) {
    requestOtp(promise);
  }

  public void getHashDummy() {
    try {
      AppSignatureHelper appSignatureHelper = new AppSignatureHelper(reactContext);
      appSignatureHelper.getAppSignatures();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  @ReactMethod
  public void getHash(Promise promise) {
    try {
      AppSignatureHelper appSignatureHelper = new AppSignatureHelper(reactContext);
      // The promise resolves to a JS array holding one string per signature; any exception rejects
      // it instead.
      ArrayList<String> hashSignatures = appSignatureHelper.getAppSignatures();
      WritableArray array = Arguments.createArray();
      for (String hash : hashSignatures) {
        array.pushString(hash);
      }
      promise.resolve(array);
    } catch(Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void registerReceiver () {
    Log.v(TAG, "Register receiver called.");
    if (!isReceiverRegistered) {
      Log.v(TAG, "Register receiver started.");
      // A fresh receiver is built on every attempt made while unregistered, even when the early
      // return below then skips registration.
      mReceiver = new OtpBroadcastReceiver(reactContext);
      if (getCurrentActivity() == null) {
        return;
      }
      try {
        // Broadcasters must hold SmsRetriever.SEND_PERMISSION, so the receiver only gets the
        // retriever's broadcasts and not arbitrary senders of that action.
        getCurrentActivity().registerReceiver(mReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION, null);
        Log.v(TAG, "Receiver Registered");
        isReceiverRegistered = true;
      } catch(Exception e) {
        Log.e(TAG, "Register receiver failed.");
        Log.e(TAG, e.getMessage());
        e.printStackTrace();
      }
    }
  }

  private void requestOtp (final Promise promise) {
    // Start the SMS Retriever; the Task<Void> succeeds if it could be started
    // and fails otherwise.
    Task<Void> task = SmsRetriever.getClient(reactContext).startSmsRetriever();

    // Listen for success/failure of the start Task. If in a background thread, this
    // can be made blocking using Tasks.await(task, [timeout]);
    task.addOnSuccessListener(new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        Log.v(TAG, "started sms listener");
        // Resolving true only means the retriever has started; the SMS itself arrives later as the
        // receiver's event.
        promise.resolve(true);
      }
    });

    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        // Fail to start API
        Log.v(TAG, "Could not start sms listener", e);
        promise.reject(e);
      }
    });
  }

  @ReactMethod
  public void unregisterReceiver () {
    Log.v(TAG, "Un-Register Receiver called");
    if (isReceiverRegistered) {
      // If no activity is current, the flag stays true and nothing happens, so a following
      // registerReceiver call also does nothing.
      if (getCurrentActivity() != null && mReceiver != null) {
        Log.v(TAG, "Un-Register Receiver start");
        try {
          getCurrentActivity().unregisterReceiver(mReceiver);
          Log.v(TAG, "Receiver UnRegistered");
          isReceiverRegistered = false;
        } catch (Exception e) {
          Log.v(TAG, "Receiver UnRegister Error");
          Log.v(TAG, e.getMessage());
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public String getName() {
    // JavaScript looks the module up under this name.
    return TAG;
  }

  /**
   * onHostResume does nothing, so after a pause the receiver stays unregistered until JavaScript
   * calls registerReceiver again.
   */
  @Override
  public void onHostResume() {
  }

  @Override
  public void onHostPause() {
    unregisterReceiver();
  }

  @Override
  public void onHostDestroy() {
    unregisterReceiver();
  }
}
