/*
 * Wraps the AppsFlyer SDK in a lazily built singleton whose fields are all static, and keeps ids
 * and build info in the private DOCKER_STACK_PREF preferences. One of the getInstance overloads
 * must run first. It initialises and starts the SDK, records the Android ID and opens the
 * preferences. Until then sendEvent does nothing, the getters return defaults and the setters
 * skip. Each event reads the user and session ids saved by the setters and adds them alongside the
 * device id.
 */
package com.dalnolix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkListener;
import com.bralanor.nae.NativeAttributionModule.Attribution.NativeAppAttribution;

import java.util.HashMap;

import org.json.JSONObject;

public class AppsFlyerController {

  static AppsFlyerLib appsFlyerLib;
  private static String sessionId, userId;
  private static String deviceId;

  public static Context mContext;

  private static SharedPreferences preferenceManager;
  static AppsFlyerController instance;
  private static SharedPreferences.Editor editor;
  public static final boolean IS_DEBUG_ENABLED = true;
  private static final String TAG = "AppFlyersInstance";


  private AppsFlyerController() {
  }

  /**
   * Initialises only when no instance exists, with no deep link or conversion listener; later
   * calls return the same instance and ignore the new context.
   */
  public static AppsFlyerController getInstance(Context context) {
    if (instance == null) {
      appsFlyerLib = AppsFlyerLib.getInstance();
      instance = new AppsFlyerController();
      appsFlyerLib.setMinTimeBetweenSessions(0);
      appsFlyerLib.subscribeForDeepLink(null);
      appsFlyerLib.init("YOUR_APPSFLYER_DEV_KEY", null, context);
      // The Android ID, when present, is both passed to the SDK and kept as the device_id sent
      // with every event; when absent, device_id stays null.
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId != null) {
        appsFlyerLib.setAndroidIdData(androidId);
        deviceId = androidId;
      }
      appsFlyerLib.start(context);
      mContext = context;
      appsFlyerLib.setDebugLog(IS_DEBUG_ENABLED);
      preferenceManager = context.getSharedPreferences("DOCKER_STACK_PREF", Context.MODE_PRIVATE);
      editor = preferenceManager.edit();
    }
    return instance;

  }

  /**
   * Guards on appsFlyerLib rather than instance, so if the one-argument overload ran first, this
   * call returns the existing instance and its two listeners are never registered.
   */
  public static AppsFlyerController getInstance(Context context, DeepLinkListener deepLinkListener, AppsFlyerConversionListener conversionListener) {
    if (appsFlyerLib == null) {
      appsFlyerLib = AppsFlyerLib.getInstance();
      instance = new AppsFlyerController();
      appsFlyerLib.setMinTimeBetweenSessions(0);
      appsFlyerLib.subscribeForDeepLink(deepLinkListener);
      appsFlyerLib.init("YOUR_APPSFLYER_DEV_KEY", conversionListener, context);
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId != null) {
        appsFlyerLib.setAndroidIdData(androidId);
        deviceId = androidId;
      }
      appsFlyerLib.start(context);
      mContext = context;
      appsFlyerLib.setDebugLog(IS_DEBUG_ENABLED);
      preferenceManager = context.getSharedPreferences("DOCKER_STACK_PREF", Context.MODE_PRIVATE);
      editor = preferenceManager.edit();
    }
    return instance;
  }

  /**
   * A null eventData is replaced by an empty map; otherwise the caller's map is changed in place.
   * The added user_id, session_id and device_id overwrite any same-named keys and may be null
   * values.
   */
  static public void sendEvent(String eventName, HashMap<String, Object> eventData) {

    if (appsFlyerLib != null) {

      if (eventData == null) eventData = new HashMap<>();

      // Ids are read from storage for each event, so events carry the latest setUserId and
      // setSSID values.
      userId = preferenceManager.getString("USER_ID", null);
      sessionId = preferenceManager.getString("SSID", null);

      eventData.put("user_id", userId);
      eventData.put("session_id", sessionId);
      eventData.put("device_id", deviceId);

      appsFlyerLib.logEvent(mContext, eventName, eventData);
    }
  }

  /**
   * Null attribution data is ignored; otherwise it is logged and handed to NativeAppAttribution,
   * using only the given context and none of this class's static state.
   */
  public static void processAppsflyerAttributionResults(Context context, JSONObject attributionData) {
    if (attributionData != null) {
      Log.i(TAG, "processAppsflyerAttributionResults: " + attributionData);
      NativeAppAttribution.getInstance(context).onAppsflyerAttributionDataAvailable(attributionData);
    }
  }

  /**
   * Returns 0 both before initialisation and when no build code was stored.
   */
  public int getBuildCode() {
    return preferenceManager != null ? preferenceManager.getInt("BUILD_CODE", 0) : 0;
  }

  /**
   * Before initialisation the editor is null and the value is dropped; apply writes to disk
   * asynchronously.
   */
  public void setBuildCode(int buildCode) {
    if (editor != null) {
      editor.putInt("BUILD_CODE", buildCode);
      editor.apply();
    }
  }

  public String getBuildVersion() {
    return preferenceManager != null ? preferenceManager.getString("BUILD_VERSION", null) : null;
  }

  public void setBuildVersion(String buildVersion) {
    if (editor != null) {
      editor.putString("BUILD_VERSION", buildVersion);
      editor.apply();
    }
  }

  /**
   * The stored SSID becomes session_id on the next sendEvent call.
   */
  public void setSSID(String ssid) {
    if (editor != null) {
      editor.putString("SSID", ssid);
      editor.apply();
    }
  }

  public void setUserId(String uid) {
    if (editor != null) {
      editor.putString("USER_ID", uid);
      editor.apply();
    }
  }

}
