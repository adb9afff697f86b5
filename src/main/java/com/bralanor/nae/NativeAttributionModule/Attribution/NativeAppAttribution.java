/*
 * Collects app events and attribution data and turns them into JSON requests for a shared
 * RequestQueue. A single instance is obtained through getInstance and set up with initialize.
 * initialize records the server URL and callbacks and, unless a previous run finished, asks the
 * AttributionStateMachine to fetch attribution. In OEM builds it first waits for AppsFlyer
 * conversion data, which arrives through onAppsflyerAttributionDataAvailable. Requests built from
 * events wait in a pending list and move to the queue once stored attribution data exists;
 * otherwise they trigger another fetch. The machine reports back through onAttributionCompleted or
 * onAttributionFailed, which fire and clear the callbacks, flush or drop pending requests and wake
 * threads blocked in fetchData.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState;
import com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionStateMachine;
import com.bralanor.nae.NativeAttributionModule.Constants;
import com.bralanor.nae.NativeAttributionModule.Device;
import com.bralanor.nae.NativeAttributionModule.Network.RequestObject;
import com.bralanor.nae.NativeAttributionModule.Network.RequestQueue;
import com.bralanor.nae.NativeAttributionModule.Storage.Storage;
import com.bralanor.nae.NativeAttributionModule.util.UserUtils;
import com.bralanor.nae.NativeAttributionModule.util.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAppAttribution implements NativeAppAttributionCallback {

    private static final String REVERIE_PREFIX = "ft_";
    /**
     * The single shared instance keeps the Context passed on the first getInstance call; contexts
     * passed later are ignored.
     */
    private static NativeAppAttribution mNativeAppAttribution;
    /**
     * Shared queue that dispatchQueueEvents hands the pending requests to.
     */
    private static RequestQueue mRequestQueue;
    private static final String LOG_TAG = NativeAppAttribution.class.getSimpleName();
    private static final String TAG = "NativeAppAttribution";
    private String urlStr = "";
    /**
     * Event params come from setParam, setParams and the sendEvent overloads and accumulate across
     * events. They are copied into every request body, every fetch input and getNAEData's result
     * until clearParams empties them.
     */
    private Bundle bundle = new Bundle();
    private boolean isEnabled = true;
    private Context context;
    /**
     * Inputs for the attribution fetch, such as appsflyerReferralData; startNAEFetch layers them
     * under the params in bundle.
     */
    private Bundle inputData = new Bundle();
    /**
     * Callbacks waiting for the next attribution result; each one fires once, and then the list is
     * cleared.
     */
    private ArrayList<NativeAppAttributionCallback> callbacks = new ArrayList<>();
    /**
     * Holds requests built while no attribution data was stored, until dispatchQueueEvents moves
     * them to the queue or onAttributionFailed drops them.
     */
    private ArrayList<RequestObject> requests = new ArrayList<>();
    /**
     * Monitor that fetchData waits on and that both attribution callbacks notify.
     */
    private Object dataLock = new Object();
    /**
     * Set when AppsFlyer data arrives, or when a login or register event stops waiting for it.
     * After that, initialize and shouldFlushAppsflyerAttribution no longer wait.
     */
    private boolean appsflyerAttributionReceived = false;

    /**
     * Maps an internal event name to the AppsFlyer-style name that sendEvent also sends; a name
     * without an entry gets no mapped request.
     */
    private static HashMap<String, String> eventNameMap = new HashMap<String, String>();

    private NativeAppAttribution(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The map is refilled on
     * every call, which only rewrites the same pairs.
     */
    public synchronized static NativeAppAttribution getInstance(Context context) {
        if (mNativeAppAttribution == null) {
            mNativeAppAttribution = new NativeAppAttribution(context);
        }

        if (mRequestQueue == null) {
            mRequestQueue = RequestQueue.getInstance();

        }

        NativeAppAttribution.initEventsMap();

        return mNativeAppAttribution;
    }

    private static void initEventsMap() {
        eventNameMap.put("install", "af_np_install");
        eventNameMap.put("ft_install", "af_np_ft_install");

        eventNameMap.put("register", "af_np_register");
        eventNameMap.put("ft_register", "af_np_ft_register");

        eventNameMap.put("login", "af_np_login");
        eventNameMap.put("ft_login", "af_np_ft_login");

        eventNameMap.put("appLaunch", "af_np_appLaunch");
        eventNameMap.put("ft_appLaunch", "af_np_ft_appLaunch");

        eventNameMap.put("upgrade", "af_upgrade");
        eventNameMap.put("ft_upgrade", "af_ft_upgrade");

        // NOT COVERED BY APPSFLYER
        eventNameMap.put("switchapp", "af_switchapp");
        eventNameMap.put("ft_switchapp", "af_ft_switchapp");

        eventNameMap.put("deposit_success", "af_np_deposit_success");
        eventNameMap.put("ft_deposit_success", "af_np_ft_deposit_success");

    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Merges the extra inputs before delegating, so they are part of any fetch that initialize
     * starts.
     */
    public void initialize(String urlStr, NativeAppAttributionCallback callback, Bundle inputData) {
        if (inputData != null)
            this.inputData.putAll(inputData);
        initialize(urlStr, callback);
    }


    /**
     * An empty urlStr keeps the current URL, and a null inputData adds nothing.
     */
    public void setUrlStr(String urlStr, Bundle inputData) {
        if (!TextUtils.isEmpty(urlStr))
            this.urlStr = urlStr;

        if (inputData != null)
            this.inputData.putAll(inputData);
    }

    public void initialize(String urlStr, NativeAppAttributionCallback callback) {
        initialize(urlStr, callback, false);
    }

    /**
     * Static, so the flag from the latest initialize call is what isOEMBuild() and every routing
     * decision see.
     */
    private static boolean isOEMBuild = false;

    /**
     * Does nothing while disabled. It starts a fetch only when the state machine is uninitialized.
     * Otherwise attribution finished earlier, so the completion path runs at once, firing
     * callbacks and flushing pending requests.
     */
    public void initialize(String urlStr, NativeAppAttributionCallback callback, boolean isOEMBuild) {
        if (!isEnabled) {
            return;
        }

        Log.d(LOG_TAG, "in initialize()");

        this.urlStr = urlStr;
        NativeAppAttribution.isOEMBuild = isOEMBuild;

        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);

        AttributionState attributionState = AttributionStateMachine.getInstance(context).getCurrentAttributionState();
        Log.i(TAG, "initialize: " + attributionState);

        // In OEM builds, a cached or already received AppsFlyer result lets the fetch go ahead
        // with it. With neither, the machine is set to wait for AppsFlyer, and
        // onAppsflyerAttributionDataAvailable later resumes the fetch.
        if (attributionState == AttributionState.STATE_UNINITIALIZED) {
            if (isOEMBuild) {
                String attributionData = Storage.getInstance(context).getAppsflyerAttributionCache();
                Log.i(TAG, "inputData: " + attributionData);

                if (!appsflyerAttributionReceived && TextUtils.isEmpty(attributionData)) {
                    AttributionStateMachine.getInstance(context).setCurrentAttributionState(AttributionState.STATE_WAITING_FOR_APPSFLYER_ATTRIBUTION);
                } else {
                    inputData.putString("appsflyerReferralData", attributionData == null ? "" : attributionData);
                    AttributionStateMachine.getInstance(context).setCurrentAttributionState(AttributionState.STATE_APPSFLYER_ATTRIBUTION_RETRIEVED);
                }
            }
            Log.i(TAG, "initialize: startNAEFetch");
            startNAEFetch();
        } else {
            Log.d(LOG_TAG, "Attribution Already Done");
            onAttributionCompleted();
        }
    }

    /**
     * Stores conversion data only for a first launch. A missing is_first_launch key throws a
     * JSONException, which is caught, so that data is skipped. The state is read before any
     * change, and a fetch restarts only if the machine was waiting for this data.
     */
    public void onAppsflyerAttributionDataAvailable(JSONObject conversionData) {
        AttributionState attributionState = AttributionStateMachine.getInstance(context).getCurrentAttributionState();
        appsflyerAttributionReceived = true;
        try {
            Log.i(TAG, "onAppsflyerAttributionDataAvailable: " + conversionData);
            if (conversionData != null && conversionData.getBoolean("is_first_launch")) {
                Storage.getInstance(context).saveAppsflyerAttribution(conversionData.toString());
                Log.i(TAG, "onAppsflyerAttributionDataAvailable inputData: " + conversionData);
                inputData.putString("appsflyerReferralData", conversionData != null?conversionData.toString() : "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "onAppsflyerAttributionDataAvailable: " + attributionState);
        if (attributionState == AttributionState.STATE_WAITING_FOR_APPSFLYER_ATTRIBUTION) {
            AttributionStateMachine.getInstance(context).setCurrentAttributionState(AttributionState.STATE_APPSFLYER_ATTRIBUTION_RETRIEVED);
            startNAEFetch();
        }
    }


    public static boolean isOEMBuild() {
        return isOEMBuild;
    }

    /**
     * OEM builds return stored AppsFlyer data without waiting. Otherwise stored attribution data
     * is returned at once, or a fetch starts before the wait below.
     */
    public JSONObject fetchData() {
        if (isOEMBuild) {
            return Storage.getInstance(context).fetchAppsflyerData();
        }
        if (Storage.getInstance(context).hasNaeData()) {
            return Storage.getInstance(context).fetchNAEResponse();
        } else {
            startNAEFetch();
        }

        // Unless the data was stored meanwhile, blocks the calling thread for up to 4000 ms until
        // onAttributionCompleted or onAttributionFailed calls notifyAll. On timeout it returns
        // whatever is stored, which may be null.
        synchronized (dataLock) {
            try {
                if (!Storage.getInstance(context).hasNaeData()) {
                    dataLock.wait(4000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (isOEMBuild) {
            return Storage.getInstance(context).fetchAppsflyerData();
        }

        return Storage.getInstance(context).fetchNAEResponse();
    }

    /**
     * While disabled, initialize and the sendEvent overloads return at once, but params can still
     * be set.
     */
    public void setEnabled(boolean bol) {
        isEnabled = bol;
    }

    /**
     * Logs every asset path under path by recursing into each entry. Recursion stops where list
     * yields null or no entries, and an unreadable path is logged and skipped.
     */
    public void displayFiles(AssetManager mgr, String path) {
        try {
            String list[] = mgr.list(path);
            if (list != null)
                for (int i = 0; i < list.length; ++i) {
                    Log.d("NAE: Assets:", path + "/" + list[i]);
                    displayFiles(mgr, path + "/" + list[i]);
                }
        } catch (IOException e) {
            Log.d("NAE:", "can't list" + path);
        }
    }

    /**
     * Lists only the top-level asset names, formatted by Arrays.toString; the result is null if
     * listing fails.
     */
    public String getAssetList() {
        String mFiles = null;
        try {
            AssetManager assets = context.getAssets();
            mFiles = Arrays.toString(assets.list(""));

            Log.d("NAE: getAssets()", mFiles);

        } catch (IOException e) {
            Log.d("NAE: getAssets() Exp", null);
        } finally {
            // Any failure, including from logging, still yields the list read so far
            return mFiles;
        }
    }

    /**
     * String.valueOf stores a null value as the text null.
     */
    public void sendEvent(String event, String key, String value) {
        if (!isEnabled) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(key, String.valueOf(value));
        sendEvent(event, bundle);
    }

    /*
     * sendEvent with bundle
     *
     * */
    public void sendEvent(String event, Bundle bundle) {

        Log.d(LOG_TAG, "in SendEvent(event, bundle)");

        if (!isEnabled) {
            return;
        }

        // The params are merged into the shared bundle, so they stay in every later request, not
        // only this event's.
        this.bundle.putAll(bundle);
        sendEvent(event);
    }

    public void setParams(Bundle bundle) {

        this.bundle.putAll(bundle);
    }

    /**
     * The value is cast before it is stored, so a channelId must be a String and an isPlayCircle a
     * Boolean. Every value is kept in the bundle in its string form.
     */
    public void setParam(String key, Object value) {
        if ("channelId".equals(key)) {
            Utils.setChannelId((String) value);
            Log.d("Inside setParam ", (String) value);
        }
        if ("isPlayCircle".equals(key)) {
            Utils.isPlayCircle = (boolean) value;
            Log.d(NativeAppAttribution.class.getSimpleName(), key + " : " + value);
        }
        bundle.putString(key, String.valueOf(value));
    }

    /**
     * Kept through UserUtils rather than in the bundle; makeRequest merges these values into each
     * request body.
     */
    public void setPersistantParam(String key, Object value) {
        UserUtils.addPersistantData(context, key, String.valueOf(value));
    }

    public void clearParams() {
        bundle.clear();
        UserUtils.deletePersistantData(context);
    }

    /**
     * Returns the live bundle, so changes made through it reach later requests.
     */
    public Bundle getParams() {
        return this.bundle;
    }

    public boolean containsParam(String key) {
        return bundle.containsKey(key);
    }

    // NOT COVERED BY APPSFLYER

    public boolean isEventNotCoveredByAppsFlyer(String eventName) {
        // In OEM builds only these four names get a raw-name AppsFlyer request. switchapp and
        // upgrade also have mapped names.
        return eventName.equals("ft_switchapp") || eventName.equals("switchapp") ||
                eventName.equals("ft_upgrade") || eventName.equals("upgrade");
    }

    /**
     * Non-OEM builds send a NAE request under the raw name. OEM builds send a raw-name AppsFlyer
     * request only for the events above. Every call then also takes the AppsFlyer path with the
     * mapped name. For login in a non-OEM build that gives a login NAE request and an af_np_login
     * request. An unmapped name passes null, which builds no request but still dispatches or
     * fetches.
     */
    public void sendEvent(String event) {

        Log.d(LOG_TAG, "SendEvent with callback" + event);
        if (!isEnabled) {
            return;
        }

        if (isOEMBuild() == false) {
            makeAndDispatchNAEEvent(event);
        } else if (isOEMBuild() == true && isEventNotCoveredByAppsFlyer(event)) {
            makeAndDispatchAFEvent(event);
        }

        makeAndDispatchAFEvent(eventNameMap.get(event));
    }

    /**
     * Requests are appended whatever data exists. With AppsFlyer data stored, every pending
     * request goes to the queue, NAE ones included. Otherwise a fetch starts; a register or login
     * event first ends the wait for AppsFlyer by recording an empty referral and marking the
     * attribution retrieved.
     */
    private void makeAndDispatchAFEvent(String event) {
        if (event != null) {
            RequestObject requestObject = makeAppsFlyerRequest(event);
            if (requestObject != null)
                requests.add(requestObject);
        }

        if (Storage.getInstance(context).hasAppsflyerData()) {
            dispatchQueueEvents();
        } else {
            if (shouldFlushAppsflyerAttribution(event)) {
                appsflyerAttributionReceived = true;
                inputData.putString("appsflyerReferralData", "");
                AttributionStateMachine.getInstance(context).setCurrentAttributionState(AttributionState.STATE_APPSFLYER_ATTRIBUTION_RETRIEVED);
            }
            startNAEFetch();
        }
    }

    /**
     * Works like the AppsFlyer path but is gated on stored NAE data and has no waiting state to
     * end.
     */
    private void makeAndDispatchNAEEvent(String event) {
        if (event != null) {
            RequestObject requestObject = makeNaeRequest(event);
            if (requestObject != null)
                requests.add(requestObject);
        }

        if (Storage.getInstance(context).hasNaeData()) {
            dispatchQueueEvents();
        } else {
            Log.i(TAG, "makeAndDispatchNAEEvent: startNAE FETCH");
            startNAEFetch();
        }
    }

    /**
     * Uses a substring match, so ft_register or af_np_login also qualify. Null or empty names
     * never do, and neither does any name once AppsFlyer attribution was received.
     */
    private boolean shouldFlushAppsflyerAttribution(String event) {
        return !TextUtils.isEmpty(event) && (event.indexOf("register") != -1 || event.indexOf("login") != -1)
                && !appsflyerAttributionReceived;
    }

    /**
     * Later putAll calls overwrite earlier keys, so params in bundle win over inputData, which
     * wins over url.
     */
    private void startNAEFetch() {
        Bundle attributionInput = new Bundle();
        attributionInput.putString("url", urlStr);
        attributionInput.putAll(inputData);
        attributionInput.putAll(bundle);

        AttributionStateMachine.getInstance(context).process(
                attributionInput,
                this);
    }

    /**
     * Clearing after the loop makes each registration fire at most once; callers must register
     * again for the next result.
     */
    private void notifyCallbacks(boolean success) {
        for (NativeAppAttributionCallback cb : callbacks) {
            if (success) {
                cb.onAttributionCompleted();
            } else {
                cb.onAttributionFailed();
            }
        }
        callbacks.clear();
    }

    /**
     * Registers the callback before sending, so any fetch this event starts reports to it.
     */
    public void sendEvent(String event, NativeAppAttributionCallback callBack) {
        if (callBack != null && !callbacks.contains(callBack))
            callbacks.add(callBack);

        sendEvent(event);
    }

    /**
     * Moves each pending request to the shared queue and removes it from the list.
     */
    private void dispatchQueueEvents() {
        Log.d(LOG_TAG, "Dispatching queue events");

        for (Iterator<RequestObject> iterator = requests.iterator(); iterator.hasNext(); ) {
            RequestObject req = iterator.next();
            getRequestQueue().addEventToQueue(req);
            iterator.remove();
        }
        requests.clear();
    }

    /**
     * Starts from the stored attribution response, or from an empty object when none is stored.
     */
    private RequestObject makeNaeRequest(String eventName) {
        Log.d(LOG_TAG, "Make request for event");
        JSONObject jsonObject = Storage.getInstance(context).fetchNAEResponse();
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return makeRequest(eventName, jsonObject);
    }

    private RequestObject makeAppsFlyerRequest(String eventName) {
        Log.d(LOG_TAG, "Make request for event");
        JSONObject jsonObject = Storage.getInstance(context).fetchAppsflyerData();
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return makeRequest(eventName, jsonObject);
    }

    /**
     * Builds the body in layers: base data, then device info, then persistent params, then bundle
     * params, all as strings. Each layer overwrites equal keys from earlier ones. A JSONException
     * while copying the bundle stops the copy, leaving later keys out. The URL is urlStr with the
     * event name added by Utils. A malformed URL gives null, which callers do not enqueue.
     */
    private RequestObject makeRequest(String eventName, JSONObject jsonObject) {
        Log.d(LOG_TAG, "Make request for event");

        JSONObject deviceinfo = Device.getInstance(context).asJsonObject();

        for (Iterator<String> iter = deviceinfo.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                jsonObject.put(key, deviceinfo.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject persistantData = UserUtils.getPersistantData(context);
        if (persistantData != null) {
            for (Iterator<String> iterator = persistantData.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                try {
                    jsonObject.put(key, persistantData.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(LOG_TAG, "JSON data fetched: " + jsonObject);

        try {
            Set<String> bundleKeys = bundle.keySet();
            for (String bundleKey : bundleKeys) {
                jsonObject.put(bundleKey, bundle.get(bundleKey).toString());
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Could not write data to json bundle : ");
            e.printStackTrace();
        }

        Uri dataUri = Uri.parse(urlStr);
        Uri urlToLoadUri = Utils.getURIWithAdditionalParams(dataUri, eventName, null);
        String serverURL = urlToLoadUri.toString();

        RequestObject object = null;

        try {
            Log.i(TAG, "makeRequest: "  + serverURL + " || " + "application/json" + " || " + jsonObject.toString());
            object = new RequestObject(new URL(serverURL), Constants.CONTENT_TYPE, jsonObject.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Can block the same way fetchData does. Returns null when no data is available, otherwise the
     * data overlaid with the current params as strings.
     */
    public JSONObject getNAEData() {

        JSONObject jsonObject = fetchData();
        Log.d(LOG_TAG, "JSON data fetched: " + jsonObject);
        if (jsonObject == null)
            return null;

        try {
            Set<String> keys = bundle.keySet();       // get all keys
            for (String key : keys) {
                jsonObject.put(key, bundle.get(key).toString());
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Could not write data to json bundle");
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Edits only the stored attribution response and saves it back if the key was there; params in
     * the bundle stay.
     */
    public void removeParam(String key) {
        JSONObject naeData = Storage.getInstance(context).fetchNAEResponse();

        if (naeData != null && naeData.has(key)) {
            if (naeData.remove(key) != null) {
                Storage.getInstance(context).saveNAEResponse(naeData.toString());
            }
        }
    }

    /**
     * getNAEData runs once per pending request. In a non-OEM build with no stored data, each call
     * can start a fetch and block for up to 4000 ms.
     */
    @Override
    public void onAttributionCompleted() {
        notifyCallbacks(true);

        // Every request built before attribution finished gets its body replaced with the fresh
        // attribution data plus params, and only then are they sent. Without stored data a
        // request keeps the body it was built with.
        for (RequestObject req : requests) {
            JSONObject naeData = getNAEData();
            if (naeData != null) {
                req.setData(naeData.toString());
            }
        }
        dispatchQueueEvents();

        // Wakes any thread waiting in fetchData so it reads storage again.
        synchronized (dataLock) {
            dataLock.notifyAll();
        }
    }

    /**
     * Drops the pending requests without sending them, fires and clears the failure callbacks, and
     * wakes fetchData waiters, which then return whatever is stored.
     */
    @Override
    public void onAttributionFailed() {
        requests.clear();
        notifyCallbacks(false);

        synchronized (dataLock) {
            dataLock.notifyAll();
        }
    }
}
