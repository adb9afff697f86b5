/*
 * Bridges login, registration and launch information from a React Native layer into three
 * analytics sinks: Firebase Analytics, an AppsFlyer wrapper and the NativeAppAttribution engine.
 * initAttribution configures the engine and starts it. The engine then calls NAECallBack, which
 * reports an app-launch event built from the container activity's intent URL, runs the
 * version-upgrade check and invokes the JS callback once. fireMECUTMEvent records user and session
 * ids and maps a numeric login or registration type to matching events in all three sinks. The
 * static isAttributionSent flag is shared between initAttribution and the callback, and the
 * singleton keeps whatever Context it was first created with.
 */
package com.dalnolix.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.bralanor.nae.NativeAttributionModule.Attribution.NativeAppAttribution;
import com.bralanor.nae.NativeAttributionModule.Attribution.NativeAppAttributionCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalnolix.android.BuildConfig;
import com.dalnolix.android.MECContainerActivity;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MECController {
    /**
     * Created lazily by getInstance with a check before and inside a lock on the class, so
     * concurrent first calls build one instance.
     */
    private static MECController instance;
    public static final String TAG = MECController.class.getSimpleName();
    /**
     * Context from the first getInstance call; the attribution callbacks cast it to
     * MECContainerActivity, so it must be that activity when attribution completes or fails.
     */
    private Context context;
    /**
     * Sent as the channelId param, converted to the string "2003", by both initAttribution and
     * fireMECUTMEvent.
     */
    private final int REVERIE_CHANNEL_ID = 2003;
    /**
     * Values of the loginRegType field that fireMECUTMEvent switches on; any other number matches
     * no case and sends no login or registration events.
     */
    final int LOGIN_VIA_RC_ACCOUNT = 0, REGISTER_VIA_RC_ACCOUNT = 1, LOGIN_VIA_RC_FACEBOOK = 2, REGISTER_VIA_FACEBOOK = 3;
    /**
     * JSON key read by initAttribution; the value 1 enables the engine and any other integer
     * disables it.
     */
    final String IS_ATTRIBUTION_ENABLED = "IS_ATTRIBUTION_ENABLED";
    /**
     * Static so the static callback class can read it; reset to false by each initAttribution and
     * set true by the first callback, which limits the JS callback to one call per initialization.
     */
    private static boolean isAttributionSent = false;

    private MECController(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the first instance and ignore their argument, so the stored context never
     * changes after creation.
     */
    public static MECController getInstance(Context context) {
        if (instance == null) {
            synchronized (MECController.class) {
                if (instance == null) {
                    instance = new MECController(context);
                }
            }
        }
        return instance;
    }

    public void fireAnalytics(Context context, String key, Bundle values) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(key, values);
    }

    /**
     * Returns the engine's fetched data merged with its current params, each param value turned
     * into a string. For example, a channelId param of 2003 becomes "channelId":"2003", and a null
     * value becomes "null". Returns null when fetchData gives null or anything in the block
     * throws.
     */
    public String getNaeData(Context context) {
        JSONObject mainObj = null;
        try {
            mainObj = NativeAppAttribution.getInstance(context).fetchData();
            Bundle bundle = NativeAppAttribution.getInstance(context).getParams();
            if (mainObj != null) {
                // JSONObject.put replaces existing keys, so a param overwrites a fetched field of
                // the same name.
                for (String key : bundle.keySet()) {
                    try {
                        mainObj.put(key, String.valueOf(bundle.get(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            if (mainObj != null) {
                Log.i(TAG, "getNaeData: " + mainObj.toString());
            } else {
                Log.i(TAG, "getNaeData: null");
            }
            return mainObj != null ? mainObj.toString() : null;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Wi-Fi and WiMAX are named directly; every other connection type falls through to the
     * telephony subtype name.
     */
    public String getNetworkType(Context context) {
        if (context != null) {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork =
                        cm.getActiveNetworkInfo();
                // With no active network, getActiveNetworkInfo returns null, this call throws, and
                // the catch answers NETWORK_TYPE_UNKNOWN.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "Wifi";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
                    return "Wi-max";
                } else {
                    return getNetworkDataType(context);
                }

            } catch (Exception e) {
                return "NETWORK_TYPE_UNKNOWN";
            }
        } else {
            return "NETWORK_TYPE_UNKNOWN";
        }
    }

    /**
     * Maps TelephonyManager's current subtype constant to its name; a subtype not listed, or no
     * TelephonyManager, gives NETWORK_TYPE_UNKNOWN.
     */
    private String getNetworkDataType(Context context) {
        TelephonyManager tManager = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            switch (tManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "NETWORK_TYPE_1xRTT";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "NETWORK_TYPE_CDMA";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "NETWORK_TYPE_EDGE";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "NETWORK_TYPE_EHRPD";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "NETWORK_TYPE_EVDO_0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "NETWORK_TYPE_EVDO_A";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "NETWORK_TYPE_EVDO_B";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "NETWORK_TYPE_GPRS";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "NETWORK_TYPE_HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "NETWORK_TYPE_HSPA";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "NETWORK_TYPE_HSPAP";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "NETWORK_TYPE_HSUPA";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "NETWORK_TYPE_IDEN";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "NETWORK_TYPE_LTE";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "NETWORK_TYPE_UMTS";
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return "NETWORK_TYPE_UNKNOWN";
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "NETWORK_TYPE_IWLAN";
                case 19: // NETWORK_TYPE_LTE_CA is hidden in the public SDK
                    return "NETWORK_TYPE_LTE_CA";
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "NETWORK_TYPE_GSM";
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "NETWORK_TYPE_TD_SCDMA";
            }
        }
        return "NETWORK_TYPE_UNKNOWN";
    }

    /**
     * data must be a JSON object with loginRegType, userId and ssid; malformed JSON or a missing
     * key throws out of this method before any param is stored or event sent.
     */
    public void fireMECUTMEvent(String data, Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        JsonObject result = new JsonParser().parse(data).getAsJsonObject();
        int loginRegType = result.get("loginRegType").getAsInt();
        String userId = result.get("userId").getAsString();
        String ssid = result.get("ssid").getAsString();

        // The ids and connection details are set on the engine and on AppsFlyer before the switch
        // sends any event.
        NativeAppAttribution.getInstance(context).setPersistantParam("userId", userId);
        NativeAppAttribution.getInstance(context).setPersistantParam("sessionId", ssid);
        NativeAppAttribution.getInstance(context).setParam("channelId", REVERIE_CHANNEL_ID + "");
        NativeAppAttribution.getInstance(context).setPersistantParam("connection_type", getNetworkType(context));
        NativeAppAttribution.getInstance(context).setParam("primary_language", LocaleUtil.getPrimaryLanguage());
        NativeAppAttribution.getInstance(context).setParam("secondary_language", LocaleUtil.getSecondLanguages());

        // These two calls use the context held by the singleton, while the rest of the method uses
        // the parameter.
        AppsFlyerController.getInstance(this.context).setUserId(userId);
        AppsFlyerController.getInstance(this.context).setSSID(ssid);

        Bundle nativeBundle = new Bundle();
        Bundle eventBundle = new Bundle();
        HashMap<String, Object> appsFlyerEventMap = new HashMap<>();
        // Each case sends one Firebase event (SIGN_UP or LOGIN, with ITEM_NAME naming the method),
        // one AppsFlyer event and one engine event, each carrying fb or form as the method. For
        // example, loginRegType 3 logs SIGN_UP with FACEBOOK, af_complete_registration with
        // af_registration_method=fb, and ft_register with registration_method=fb.
        switch (loginRegType) {
            case REGISTER_VIA_FACEBOOK:
                Log.i(TAG, "fireMECUTMEvent: REGISTER_VIA_FACEBOOK");
                appsFlyerEventMap.put("af_registration_method", "fb");
                eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FACEBOOK");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, eventBundle);
                AppsFlyerController.getInstance(context).sendEvent("af_complete_registration", appsFlyerEventMap);
                nativeBundle.putString("registration_method", "fb");
                NativeAppAttribution.getInstance(context).sendEvent("ft_register", nativeBundle);
                break;
            case REGISTER_VIA_RC_ACCOUNT:
                Log.i(TAG, "fireMECUTMEvent: REGISTER_VIA_RC_ACCOUNT");
                appsFlyerEventMap.put("af_registration_method", "form");
                eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "RC_ACCOUNT");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, eventBundle);
                AppsFlyerController.getInstance(context).sendEvent("af_complete_registration", appsFlyerEventMap);
                nativeBundle.putString("registration_method", "form");
                NativeAppAttribution.getInstance(context).sendEvent("ft_register", nativeBundle);
                break;
            case LOGIN_VIA_RC_FACEBOOK:
                Log.i(TAG, "fireMECUTMEvent: LOGIN_VIA_RC_FACEBOOK");
                appsFlyerEventMap.put("login_method", "fb");
                eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "RC_FACEBOOK");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, eventBundle);
                AppsFlyerController.getInstance(context).sendEvent("af_login", appsFlyerEventMap);
                nativeBundle.putString("login_method", "fb");
                NativeAppAttribution.getInstance(context).sendEvent("ft_login", nativeBundle);
                break;
            case LOGIN_VIA_RC_ACCOUNT:
                Log.i(TAG, "fireMECUTMEvent: LOGIN_VIA_RC_ACCOUNT");
                appsFlyerEventMap.put("login_method", "form");
                eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "RC_ACCOUNT");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, eventBundle);
                AppsFlyerController.getInstance(context).sendEvent("af_login", appsFlyerEventMap);
                nativeBundle.putString("login_method", "form");
                NativeAppAttribution.getInstance(context).sendEvent("ft_login", nativeBundle);
                break;
        }

        // Runs for every loginRegType, including unmatched values, and drops utmParams from the
        // engine's params after any events are sent.
        NativeAppAttribution.getInstance(context).removeParam("utmParams");
    }

    /**
     * Resets isAttributionSent, then sets distribution medium, channel, enabled flag and
     * connection type on the engine before initialize is called. data must hold
     * IS_ATTRIBUTION_ENABLED and REVERIE_ATTRIBUTION_URL, or the lookups throw before initialize
     * runs.
     */
    public void initAttribution(Context context, Callback successCallBack, String data) {
        isAttributionSent = false;
        JsonObject result = new JsonParser().parse(data).getAsJsonObject();
        NativeAppAttribution.getInstance(context).setParam("distribution_medium", BuildConfig.DISTRIBUTION_MEDIUM);
        NativeAppAttribution.getInstance(context).setParam("channelId", REVERIE_CHANNEL_ID + "");
        NativeAppAttribution.getInstance(context).setEnabled(result.get(IS_ATTRIBUTION_ENABLED).getAsInt() == 1);
        NativeAppAttribution.getInstance(context).setParam("connection_type", getNetworkType(context));
        String trackingUrl= result.get("REVERIE_ATTRIBUTION_URL").getAsString();
        // The callback gets this controller through a WeakReference, together with the JS callback
        // to release and the context for later engine calls.
        NativeAppAttribution.getInstance(context).initialize
                (trackingUrl, new NAECallBack(new WeakReference<>(this), successCallBack, context), true);
    }

    /**
     * Engine callback that reports the app launch, runs the upgrade check and then releases the JS
     * callback; being static, it holds no implicit reference to an outer instance.
     */
    private static class NAECallBack implements NativeAppAttributionCallback {
        private final MECController mecController;
        private final Callback successCallBack;
        private final Context appContext;

        NAECallBack(WeakReference<MECController> weakReference, Callback successCallBack, Context context) {
            // The weak reference is read once here; the callback keeps the controller it finds, or
            // null if the reference was already cleared.
            this.mecController = weakReference.get();
            this.successCallBack = successCallBack;
            this.appContext = context;
        }

        @Override
        public void onAttributionCompleted() {
            // With no controller, nothing is sent and the JS callback is not invoked on success.
            if (mecController != null) {
                prepareTrackingUrlForNAESuccess(appContext);
                // the callback is invoked at most once per initAttribution
                if (!isAttributionSent) {
                    isAttributionSent = true;
                    successCallBack.invoke();
                }
            }
        }

        @Override
        public void onAttributionFailed() {
            prepareTrackingUrlForNAEFailure(appContext);
            if (!isAttributionSent) {
                isAttributionSent = true;
                successCallBack.invoke();
            }
        }

        /**
         * Reads the intent data URL of the controller's context, refreshes connection_type, and
         * sends ft_appLaunch to the engine and appLaunch to AppsFlyer. When the URL has a query,
         * the engine event also carries the parsed query as JSON. Ends with the upgrade check.
         */
        private void prepareTrackingUrlForNAESuccess(Context context) {
            String url = "";
            if (mecController.context != null) {
                url = ((MECContainerActivity) mecController.context).getIntent().getDataString();
            }
            NativeAppAttribution.getInstance(context).setPersistantParam("connection_type", mecController.getNetworkType(context));
            // TextUtils.isEmpty covers both a null intent data string and the empty default.
            if (!TextUtils.isEmpty(url)) {
                // For example, a?utm_source=x&utm_medium=y gives intentObject
                // {"utm_source":"x","utm_medium":"y"}. A URL with no '?' splits into one part, so
                // only intentUrl is sent.
                String[] urlParts = url.split("\\?");
                Bundle bundle = new Bundle();
                Bundle intentObject = null;
                bundle.putString("intentUrl", url);
                if (urlParts.length > 1) {
                    intentObject = convertStrToBundle(urlParts[1]);
                    JSONObject jsonObject = convertBundleToJson(intentObject);
                    bundle.putString("intentObject", jsonObject.toString());
                }
                Log.i(TAG, "prepareTrackingUrlForNAESuccess(): " + bundle.toString());
                NativeAppAttribution.getInstance(context).sendEvent("ft_appLaunch", bundle);
                AppsFlyerController.getInstance(context).sendEvent("appLaunch", null);
                fireTrackingForAppLaunch(url, intentObject, context);
            } else {
                NativeAppAttribution.getInstance(context).sendEvent("ft_appLaunch");
                AppsFlyerController.getInstance(context).sendEvent("appLaunch", null);
                fireTrackingForAppLaunch(null, null, context);
            }
            updateCheckLogic(context);
        }

        /**
         * Same launch events as on success, but only the raw intent URL is attached, with no
         * parsed query and no fireTrackingForAppLaunch call.
         */
        private void prepareTrackingUrlForNAEFailure(Context context) {
            String url = "";
            if (mecController.context != null) {
                url = ((MECContainerActivity) mecController.context).getIntent().getDataString();
            }
            NativeAppAttribution.getInstance(context).setPersistantParam("connection_type", mecController.getNetworkType(context));
            if (url != null && !url.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("intentUrl", url);
                NativeAppAttribution.getInstance(context).sendEvent("ft_appLaunch", bundle);
                AppsFlyerController.getInstance(context).sendEvent("appLaunch", null);
            } else {
                NativeAppAttribution.getInstance(context).sendEvent("ft_appLaunch");
                AppsFlyerController.getInstance(context).sendEvent("appLaunch", null);
            }
            updateCheckLogic(context);
        }

        /**
         * Builds an appLaunch JSON payload with intentUrl and the bundle, converted to nested
         * JSON, under metadata as a string, plus a millisecond timestamp. An exception while
         * filling metadata is printed, and the payload is still built with whatever was added.
         */
        private void fireTrackingForAppLaunch(String url, Bundle bundle, Context context) {
            JSONObject metadataObject = new JSONObject();
            try {
                if (url != null) {
                    metadataObject.put("intentUrl", url);
                }
                if (bundle != null) {
                    metadataObject.put("intentObject", convertBundleToJson(bundle));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject parent = new JSONObject();
            try {
                parent.put("event", "appLaunch");
                parent.put("ajaxData", "null");
                parent.put("ajaxResponse", "null");
                parent.put("ajaxUrl", "null");
                parent.put("formData", "null");
                parent.put("id", "null");
                parent.put("metadata", metadataObject.toString());
                parent.put("selectedItem", "null");
                parent.put("timestamp", (new Date()).getTime());
                parent.put("url", url);
                parent.put("gameId", "null");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * URL-decodes the whole query first, then splits it on & and then on =. For example,
         * a=1&b=2 gives a→1 and b→2, while a three-part pair such as utm=source=x stores source→x.
         * A pair without = throws inside the loop; the catch prints it, keeping earlier pairs and
         * skipping the rest.
         */
        private Bundle convertStrToBundle(String str) {
            Bundle obj = new Bundle();
            try {
                str = URLDecoder.decode(str, "UTF-8");
                String[] dataList = str.split("&");
                Log.i("NativeUtil", "convertStrToBundle >> dataList = " + dataList);
                for (int i = 0; i < dataList.length; i++) {
                    String[] objList = dataList[i].split("=");
                    Log.i("NativeUtil", "convertStrToBundle >> objList = " + objList);
                    if (objList.length > 2) {
                        obj.putString(objList[1], objList[2]);
                    } else {
                        obj.putString(objList[0], objList[1]);
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            Log.i("NativeUtil", "convertStrToBundle >> obj = " + obj.toString());
            return obj;

        }

        /**
         * Copies each bundle entry into a JSON object; an entry that JSONObject.put rejects is
         * printed and skipped.
         */
        private JSONObject convertBundleToJson(Bundle bundle) {
            JSONObject jsonObject = new JSONObject();
            for (String key : bundle.keySet()) {
                try {
                    jsonObject.put(key, bundle.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }
    }

    /**
     * A stored build code of 0 only records BuildConfig's version code and name, with no event.
     * Any stored code other than 0 or the current one sends ft_upgrade from the stored version to
     * the current name and then stores the new values. The current code does nothing, so the
     * upgrade event is sent once per change.
     */
    public static void updateCheckLogic(Context context) {
        if (AppsFlyerController.getInstance(context).getBuildCode() == 0) {
            AppsFlyerController.getInstance(context).setBuildCode(BuildConfig.VERSION_CODE);
            AppsFlyerController.getInstance(context).setBuildVersion(BuildConfig.VERSION_NAME);
        } else if (AppsFlyerController.getInstance(context).getBuildCode() != BuildConfig.VERSION_CODE) {
            // Read before the setters below overwrite the stored version.
            String previousVersionName = AppsFlyerController.getInstance(context).getBuildVersion();
            Bundle bundle = new Bundle();
            HashMap<String, Object> bundleAppsFlyer = new HashMap<>();
            bundle.putString("previousVersion", previousVersionName);
            bundle.putString("nextVersion", BuildConfig.VERSION_NAME);
            NativeAppAttribution.getInstance(context).sendEvent("ft_upgrade", bundle);
            bundleAppsFlyer.put("previousVersion", previousVersionName);
            bundleAppsFlyer.put("nextVersion", BuildConfig.VERSION_NAME);
            AppsFlyerController.getInstance(context).sendEvent("ft_upgrade", bundleAppsFlyer);
            AppsFlyerController.getInstance(context).setBuildVersion(BuildConfig.VERSION_NAME);
            AppsFlyerController.getInstance(context).setBuildCode(BuildConfig.VERSION_CODE);
        }
    }
}
