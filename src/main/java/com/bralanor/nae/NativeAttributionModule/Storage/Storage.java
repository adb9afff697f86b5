/*
 * Wraps one private SharedPreferences file, "appAttribution", behind a lazily created singleton
 * that is built from the application context. The server response is stored under "response", the
 * referral data under "appsflyerReferralData", and callers may store strings under other keys.
 * fetchNAEResponse and fetchAppsflyerData parse the stored JSON and add the current appVersion
 * before returning it. Writes use commit, so they finish before returning and report whether they
 * were saved.
 */
package com.bralanor.nae.NativeAttributionModule.Storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The singleton storage class.
 */
public final class Storage
{
    private static final String TAG = "Storage";

    private static Storage instance;
    // Shared preference instance
    private static SharedPreferences mSharedPreferences;

    // Name of shared preferences
    private static final String SHARED_PREFERENCE_NAME = "appAttribution";

    private static final String NAE_RESPONSE_KEY = "response";

    private static final Object initializationLock = new Object();

    private Context mContext;

    private Storage(Context context)
    {
        // each application has a dedicated private space in the file system.
        this.mContext = context;
        // The static preferences field is set here, and every method reads it. It is set once,
        // since only one instance is ever created.
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static Storage getInstance(Context context)
    {
        if (instance == null) {
            synchronized (initializationLock) {
                if (instance == null) {
                    // The application context outlives any single screen. A context passed on
                    // later calls is ignored once the instance exists.
                    instance = new Storage(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Write string value to the native SharedPreferences
     *
     * @param key The key which corresponds to the value
     * @param value The string value stored in the native SharedPreferences
     * @return true if the value is successfully written to the SharedPreferences
     */
    public synchronized boolean writeToSharedPreferences(String key, String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        // commit writes to disk before returning and gives false if the write failed.
        return editor.commit();
    }

    /**
     * Read string value from the native SharedPreferences
     *
     * @param key The key which corresponds to the value
     * @return null if there is no such key, otherwise return the corresponding string value
     */
    public String fetchFromSharedPreferences(String key)
    {
        return mSharedPreferences.getString(key, null);
    }



    public synchronized boolean saveNAEResponse(String value){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(NAE_RESPONSE_KEY, value);
        return editor.commit();
    }
    public synchronized boolean saveAppsflyerAttribution(String value){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // This literal key must match the one used by the reads, checks and removal below.
        editor.putString("appsflyerReferralData", value);
        return editor.commit();
    }
    public synchronized String getAppsflyerAttributionCache(){
        return mSharedPreferences.getString("appsflyerReferralData", null);
    }
    public synchronized void removeAppsFlyerAttributionCache(){
        removeFromSharedPreferences("appsflyerReferralData");
    }

    public JSONObject fetchAppsflyerData(){
        String json = mSharedPreferences.getString("appsflyerReferralData", null);
        if(TextUtils.isEmpty(json))
            return null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            // appVersion is added to the returned copy only, overwriting any stored appVersion,
            // and is never saved back. If the package lookup fails, the JSON is still returned,
            // without it. Unparseable JSON returns null.
            jsonObject.put("appVersion", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (JSONException e) {
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public JSONObject fetchNAEResponse()
    {
        String json = mSharedPreferences.getString(NAE_RESPONSE_KEY, null);
        if(TextUtils.isEmpty(json))
            return null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            jsonObject.put("appVersion", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (JSONException e) {
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public boolean isEmpty()
    {
        // This counts keys of every type, including any not written through this class.
        return mSharedPreferences.getAll().isEmpty();
    }

    public String getNaeData(){
        return mSharedPreferences.getString(NAE_RESPONSE_KEY, null);
    }

    public boolean hasNaeData()
    {
        return mSharedPreferences.contains(NAE_RESPONSE_KEY);
    }

    public boolean hasAppsflyerData(){
        return mSharedPreferences.contains("appsflyerReferralData");
    }

    public String readFromSharedPreferences(String key){
        return mSharedPreferences.getString(key, null);
    }

    public void removeFromSharedPreferences(String key){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(key);
        // The commit result is not returned, so a failed removal goes unnoticed by the caller.
        editor.commit();
    }

    }
