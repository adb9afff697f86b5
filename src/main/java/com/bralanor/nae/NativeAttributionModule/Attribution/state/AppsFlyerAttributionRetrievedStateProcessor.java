/*
 * Sends one install report for AppsFlyer attribution and reports the outcome to the state
 * callback. process keeps the context, bundle and callback in fields, then starts an AsyncTask.
 * Its background step builds a JSON body from device data, the AppsFlyer referral JSON and the
 * remaining bundle keys, posts it, and saves the result to Storage. The UI-thread step then tells
 * the callback whether attribution completed or is unavailable. getUtmParams may set dataSent to
 * true while the body is built; nothing resets it, so later calls on the same instance keep it
 * true.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution.state;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bralanor.nae.NativeAttributionModule.Constants;
import com.bralanor.nae.NativeAttributionModule.Device;
import com.bralanor.nae.NativeAttributionModule.Network.NetworkUtils;
import com.bralanor.nae.NativeAttributionModule.Storage.Storage;
import com.bralanor.nae.NativeAttributionModule.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerAttributionRetrievedStateProcessor implements IAttributionStateProcessor {

    private static final String TAG = "AppsFlyerAttributionRet";
    private static final String LOG_TAG = AppsFlyerAttributionRetrievedStateProcessor.class.getSimpleName();
    private Context context = null;
    private Callback callback;
    private String naeURL = null;
    private AttributionType attributionType;
    /**
     * Nothing in this class assigns installFlag, so every request body built here carries -1.
     */
    private int installFlag = -1;
    private Bundle data = null;
    private static final int FRESH_INSTALL_FLAG = 0;
    private static final int REPEAT_INSTALL_FLAG = 1;

    private boolean dataSent = false;

    public AppsFlyerAttributionRetrievedStateProcessor() {
    }

    @Override
    public void process(Context context, Bundle data, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.data = data;
        Log.i(TAG, "process: 2  " + data);
        this.naeURL = data.getString("url");
        this.attributionType = AttributionType.TYPE_APPSFLYER_ATTRIBUTION;
        fireInstallEvent();

    }

    private void fireInstallEvent(){
        new FetchNAETask().execute();
    }

    private class FetchNAETask extends AsyncTask<Void, Void, String> {

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param voids The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected String doInBackground(Void... voids) {
            Log.d(LOG_TAG, "Fetch NAE data and write to Shared Preferences");
            try {
                // An empty or null result leads to the unavailable state, whether from a missing
                // device data object or a null reply.
                String apiResponse = fetchNAEData();
                Log.i(TAG, "doInBackground: " + apiResponse);
                if (TextUtils.isEmpty(apiResponse)) {
                    return null;
                }
                JSONObject object = new JSONObject(apiResponse);
                // The saved copy gets install_flag 1, overwriting the -1 that was sent in the
                // request. The string returned below is the unsaved one and still holds -1.
                object.put("install_flag", REPEAT_INSTALL_FLAG);
                boolean isWritten = Storage.getInstance(AppsFlyerAttributionRetrievedStateProcessor.this.context).saveAppsflyerAttribution(object.toString());
                // A failed save is treated the same as receiving no data.
                return isWritten ? apiResponse : null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.
         *
         * <p>This method won't be invoked if the task was cancelled.
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(TAG, "initialize: onPostExecute: " + result);
            // In both branches onAttributionComplete is called before onMovedToState, and no
            // bundle is passed to the next state.
            if (TextUtils.isEmpty(result)) {
                Log.d(LOG_TAG, "No NAE data is received, clear all callbacks");
                callback.onAttributionComplete(false);
                callback.onMovedToState(AttributionState.STATE_ATTRIBUTION_UNAVAILABLE, null);
            } else {
                callback.onAttributionComplete(true);
                callback.onMovedToState(AttributionState.STATE_ATTRIBUTION_COMPLETED, null);
            }
        }
    }

    private String fetchNAEData() throws JSONException, MalformedURLException {
        String naeEndpoint = null;
        // The endpoint suffix is chosen in order: the isPlayCircle flag first, then channel id
        // REVERIE_CHANNEL_ID, else af_np_install.
        if (Utils.isPlayCircle) {
            naeEndpoint = Utils.getURIWithAdditionalParams(Uri.parse(naeURL), "af_np_pc_install", null).toString();
        } else if(Constants.REVERIE_CHANNEL_ID.equals(Utils.getChannelId())) {
            naeEndpoint = Utils.getURIWithAdditionalParams(Uri.parse(naeURL), "af_np_ft_install", null).toString();
        } else {
            naeEndpoint = Utils.getURIWithAdditionalParams(Uri.parse(naeURL), "af_np_install", null).toString();
        }
        Log.d(LOG_TAG, "in fetchNAE data URL: " + naeEndpoint);
        URL url = new URL(naeEndpoint);
        // A null device object aborts before any network call is made.
        JSONObject deviceData = Device.getInstance(context).asJsonObject();
        Log.i(TAG, "fetchNAEData: "+deviceData);
        if (deviceData == null) {
            return null;
        }
        // getUtmParams may set dataSent to true, so it must run before the next line copies that
        // flag into the body.
        deviceData.put("utmParams", getUtmParams(data.getString("appsflyerReferralData")));
        deviceData.put("dataSent", dataSent);
        deviceData.put("install_flag", installFlag);

        // Parsed only so that malformed user data fails the request
        if (data.containsKey("userData")) {
            new JSONObject(data.getString("userData"));
        }
        Log.i(TAG, "fetchNAEData: "+deviceData.toString());

        // Runs after the fixed fields are put, so a bundle key with the same name, such as
        // "install_flag", replaces them. APP_KEYS and the raw referral string are left out; the
        // referral string is already reduced into utmParams.
        for (String key : data.keySet()) {
            if (Constants.APP_KEYS.contains(key) || key.equalsIgnoreCase("appsflyerReferralData")) {
                continue;
            }
            deviceData.put(key, data.get(key));
        }
        Log.i(TAG, "fetchNAEData NON PERSONA : " + deviceData.toString());
        Log.i(TAG, "response npJsonObject: " + url + " || application/json"+" || "+deviceData.toString());
        String response = NetworkUtils.getInstance().postData(url, Constants.CONTENT_TYPE, deviceData.toString());
        Log.i(TAG, "response : " + response);
        // Only a null reply counts as failure; the reply's content is never read.
        if (response == null) {
            Log.d(LOG_TAG, "in fetchParams(), no data received");
            return null;
        }
        // The string returned is a copy of the request body, not the server reply.
        return mergeDeviceData(deviceData, new JSONObject());

    }

    /**
     * Copies each deviceData key into jsonObject, overwriting any key already there. A key whose
     * put throws is logged and skipped.
     */
    private String mergeDeviceData(JSONObject deviceData, JSONObject jsonObject) {
        Iterator<String> keys = deviceData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                jsonObject.put(key, deviceData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }



    /**
     * Example: {"is_first_launch":true,"media_source":"x"} passes haveAppsflyerData at the top
     * level, so utmParams becomes {"reqQueryParams":<that whole object>} and dataSent turns true.
     * A null, empty or non-first-launch string yields {"dataSent":<current flag>}. An unparsable
     * string throws at the parse, and the caught exception leaves an empty object.
     */
    private JSONObject getUtmParams(String data) {
        JSONObject utmParams = new JSONObject();
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject objects = new JSONObject(data);
                Log.i(TAG, "haveAppsflyerData: "+haveAppsflyerData(objects));
                if (haveAppsflyerData(objects)) {
                    utmParams.put("reqQueryParams", getAppsflyerData(objects));
                    dataSent = true;
                } else {
                    utmParams.put("dataSent",dataSent);
                }
            } else {
                utmParams.put("dataSent",dataSent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return utmParams;
    }


    /**
     * Returns true only when is_first_launch is true. The flag is read under
     * utmParams.reqQueryParams when utmParams exists, otherwise at the top level. A utmParams
     * without reqQueryParams gives false. Any exception, such as a missing or non-boolean flag, is
     * swallowed and gives false.
     */
    private boolean haveAppsflyerData(JSONObject objects) {
        boolean haveData = false;
        try {
            if (objects.has("utmParams")) {
                JSONObject utmObject = objects.getJSONObject("utmParams");
                if (utmObject.has("reqQueryParams")) {
                    JSONObject qParams = utmObject.getJSONObject("reqQueryParams");
                    if (objects != null && qParams.getBoolean("is_first_launch")) {
                        haveData=true;
                    }
                }
            } else {
                if (objects != null && objects.getBoolean("is_first_launch")) {
                    haveData=true;
                }
            }
        } catch (Exception e) {
        }

        return haveData;
    }

    /**
     * Uses the same lookup as haveAppsflyerData. It returns the nested reqQueryParams object when
     * both levels exist, and otherwise the whole object. If utmParams is not an object, the
     * exception leaves the empty object created on the next line.
     */
    private JSONObject getAppsflyerData(JSONObject objects) {
        JSONObject qParams = new JSONObject();
        try {
            if (objects.has("utmParams")) {
                JSONObject utmObject = objects.getJSONObject("utmParams");
                if (utmObject.has("reqQueryParams")) {
                    qParams = utmObject.getJSONObject("reqQueryParams");
                } else {
                    qParams = objects;
                }
            } else {
                qParams = objects;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qParams;
    }


}
