/*
 * Gathers device and app facts into one lazily created instance and serializes them to JSON. The
 * constructor reads the Android ID, OS version, root flag, serial number, display density and
 * diagonal size, and app version name, preferring stored values for LAT and the advertising ID.
 * With no stored advertising ID, one is fetched on an AsyncTask and assigned in onPostExecute, so
 * JSON produced before then has no gaid. Only @Expose fields reach the JSON, and clientTime is
 * refreshed on each serialization; setLat and setAdvId also persist non-empty values through
 * Storage.
 */
package com.bralanor.nae.NativeAttributionModule;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bralanor.nae.NativeAttributionModule.Storage.Storage;
import com.bralanor.nae.NativeAttributionModule.util.UserUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {

    private static final String OS_ANDROID = "Android";
    /**
     * Settings.Secure key name used to read the Android ID.
     */
    private static final String DEVICE_ID_KEY = "android_id";
    /**
     * Shared-preference keys under which LAT and the advertising ID are cached between process
     * starts.
     */
    private static final String DATA_LAT = "lat";
    private static final String DATA_ADV_ID = "adv_id";

    /**
     * Process-wide instance; it keeps only the application context.
     */
    private static Device instance;
    private Context context = null;

    /**
     * Instantiates a new Device.
     *
     * @param context Context is used to fetch deviceId, serialId and isRooted
     */
    private Device(Context context) {
        // The application context outlives any Activity passed in, so the singleton does not hold
        // a screen alive.
        this.context = context.getApplicationContext();
        // Construction-time value; asJsonString overwrites it before each serialization.
        this.clientTime = System.currentTimeMillis();
        this.osVersion = Build.VERSION.RELEASE;
        this.os = OS_ANDROID;
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), DEVICE_ID_KEY);
        String storedLAT = fetchLATFromStorage();
        // TextUtils.isEmpty is true for null and "", so either case falls back to
        // UserUtils.getLAT.
        this.lat = TextUtils.isEmpty(storedLAT) ? UserUtils.getLAT(context) : storedLAT;
        // Stored as 1 or 0 for the JSON field; isRooted() turns it back into a boolean.
        this.isRooted = (UserUtils.isDeviceRooted(context)) ? 1 : 0;
        this.serialNumber = UserUtils.getSerialNumber();

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        this.densityDpi = dm.densityDpi;
        // Pixels divided by pixels per inch give inches per side, and Pythagoras gives the
        // diagonal: 1080/400 = 2.7 and 2400/400 = 6.0, so sqrt(7.29 + 36) = 6.58.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        Log.d(getClass().getSimpleName(), "screen in inches: " + screenInches);
        // Rounds to one decimal with HALF_UP, so 6.58 becomes 6.6.
        this.screenSize = new BigDecimal(screenInches).setScale(1, RoundingMode.HALF_UP).doubleValue();

        // If the package lookup fails, appVersion stays null, and Gson's default settings leave
        // null fields out of the JSON.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The constructor returns before the background fetch finishes, so early asJsonString
        // calls lack gaid.
        String storedAdvId = fetchADVIDFromStorage();
        if (!TextUtils.isEmpty(storedAdvId)) {
            this.advId = storedAdvId;
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return UserUtils.getAdvId(context);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // Runs on the main thread after doInBackground; this assignment is not written
                    // to storage, and only setAdvId persists a value.
                    advId = s;
                }
            }.execute();
        }


        // With this setting, gson, context and the static instance stay out of the JSON, since
        // they carry no @Expose.
        this.gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    /**
     * Gets instance.
     *
     * @param context The Application Context
     * @return the instance of Device object
     */
    public static synchronized Device getInstance(Context context) {
        // Being synchronized, concurrent first calls build only one Device; the context passed on
        // any later call is ignored.
        if (instance == null) {
            instance = new Device(context);
        }
        return instance;
    }
    private Gson gson;
    @SerializedName("deviceId")
    @Expose
    private String deviceId;
    @SerializedName("os")
    @Expose
    private String os;
    @SerializedName("osVersion")
    @Expose
    private String osVersion;
    @SerializedName("appVersion")
    @Expose
    private String appVersion;
    @SerializedName("clientTime")
    @Expose
    private Long clientTime;
    @SerializedName("gaid")
    @Expose
    private String advId;
    @SerializedName("screenSize")
    @Expose
    private Double screenSize;

    @SerializedName("dpi")
    @Expose
    private int densityDpi;

    @SerializedName("isDeviceRooted")
    @Expose
    private int isRooted;

    @SerializedName("serialNumber")
    @Expose
    private String serialNumber;

    @SerializedName("limitAdwrdsTrckngStatus")
    @Expose
    private String lat;


    /**
     * Return if rooted.
     *
     * @return the boolean
     */
    public boolean isRooted() {
        return isRooted == 1;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String asJsonString() {
        // clientTime is refreshed first, so each JSON string carries the time of serialization,
        // not of construction.
        clientTime = System.currentTimeMillis();
        return gson.toJson(this);
    }

    /**
     * Returns null if the Gson output fails to parse as a JSONObject, so callers must handle null.
     */
    public JSONObject asJsonObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(asJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        // The in-memory value always changes, but null or empty values are not saved, so the next
        // process start reads the previous stored value.
        this.lat = lat;
        saveLATToStorage(lat);
    }

    public String getAdvId() {
        return advId;
    }

    public void setAdvId(String advId) {
        // Persists through saveADVIDToStorage, which skips null or empty values.
        this.advId = advId;
        saveADVIDToStorage(advId);
    }

    private String fetchLATFromStorage() {
        // The constructor tests this result with TextUtils.isEmpty, so null or "" both mean
        // nothing is cached.
        return Storage.getInstance(context).fetchFromSharedPreferences(DATA_LAT);
    }

    private String fetchADVIDFromStorage() {
        return Storage.getInstance(context).fetchFromSharedPreferences(DATA_ADV_ID);
    }

    private void saveLATToStorage(String lat) {
        if (!TextUtils.isEmpty(lat)) {
            Storage.getInstance(context).writeToSharedPreferences(DATA_LAT, lat);
        }
    }

    private void saveADVIDToStorage(String advId) {
        if (!TextUtils.isEmpty(advId)) {
            Storage.getInstance(context).writeToSharedPreferences(DATA_ADV_ID, advId);
        }
    }

}
