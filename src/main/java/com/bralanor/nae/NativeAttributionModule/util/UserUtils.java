/*
 * Collects device facts (root signals, the running SDK's codename, the advertising id and its
 * limit-ad-tracking flag) and keeps one JSON object of string pairs in shared preferences under a
 * fixed key. The root check ends by calling Utils.findBinary. The persisted-data methods work as a
 * set: add reads, merges and writes back, get parses what is stored, and delete drops the key.
 * Each of them fetches Storage.getInstance(context) on every call.
 */
package com.bralanor.nae.NativeAttributionModule.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bralanor.nae.NativeAttributionModule.Storage.Storage;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class UserUtils
{
    private static final String PERSISTANT_DATA_KEY = "user_specific_data";

    /**
     * Returns true at the first of three signals: build tags containing "test-keys", a
     * Superuser.apk under /system/app, or an "su" file in any directory that Utils.findBinary
     * probes. An exception while checking the APK file is swallowed, and the search moves on to
     * the su check.
     */
    public static boolean isDeviceRooted(final Context context)
    {

        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys"))
        {
            return true;
        }
        try
        {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists())
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return Utils.findBinary("su");
    }

    public static String getSerialNumber()
    {
        return android.os.Build.SERIAL;
    }

    /**
     * Appends the name of every public Build.VERSION_CODES field whose int value equals the
     * running SDK_INT. If several constants share that value, their names are joined with no
     * separator. If none match, the result is empty.
     */
    public static String getOSName()
    {
        StringBuilder builder = new StringBuilder();
        Field[] fields = Build.VERSION_CODES.class.getFields();

        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            String fieldName = field.getName();
            // A field whose read fails keeps -1, and -1 never equals a real SDK level, so such a
            // field is skipped.
            int fieldValue = -1;

            try
            {
                // The constants are static, so reflection ignores the object argument.
                fieldValue = field.getInt(new Object());
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            if (fieldValue == Build.VERSION.SDK_INT)
            {
                builder.append(fieldName);
            }

        }
        return builder.toString();

    }

    /**
     * Returns "1" when limit ad tracking is on and "0" otherwise. If the lookup fails, adInfo
     * stays null. The NullPointerException that follows in the second try is caught, and "0" is
     * returned. AdvertisingIdClient blocks, and it must not be called on the main thread.
     */
    public static String getLAT(Context context)
    {
        String limitAdTrackingEnabled = "0";
        AdvertisingIdClient.Info adInfo = null;
        try
        {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
        }
        catch (Throwable ex)
        {
            Log.e("UserUtils", "getLAT(): error: " + ex.getMessage());
        }
        try
        {
            if (adInfo.isLimitAdTrackingEnabled())
            {
                limitAdTrackingEnabled = "1";
            }

        }
        catch (Throwable ex)
        {
            Log.e("UserUtils", "getLAT(): error: " + ex.getMessage());
            // return the default one.
        }
        return limitAdTrackingEnabled;
    }

    /**
     * Uses the same two-step pattern as getLAT. A failed lookup leaves adInfo null, and the
     * dereference below is caught, so the caller gets "" instead of an exception.
     */
    public static String getAdvId(Context context)
    {
        AdvertisingIdClient.Info adInfo = null;
        try
        {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
        }
        catch (GooglePlayServicesNotAvailableException e)
        {
            e.printStackTrace();
        }
        catch (GooglePlayServicesRepairableException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            return adInfo.getId();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Does a read-modify-write of the stored JSON. An existing key is overwritten. If the stored
     * text does not parse, the exception skips the write, so the new pair is not saved.
     */
    public static void addPersistantData(Context context, String key, String value)
    {
        String userDataStr = Storage.getInstance(context).readFromSharedPreferences(PERSISTANT_DATA_KEY);
        JSONObject userData = new JSONObject();
        try
        {
            if (userDataStr != null)
                userData = new JSONObject(userDataStr);
            userData.put(key, value);
            Storage.getInstance(context).writeToSharedPreferences(PERSISTANT_DATA_KEY, userData.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored or when the stored text fails to parse as JSON.
     */
    public static JSONObject getPersistantData(Context context)
    {
        String userDataStr = Storage.getInstance(context).readFromSharedPreferences(PERSISTANT_DATA_KEY);
        JSONObject userData = null;
        try
        {
            if (userDataStr != null)
                userData = new JSONObject(userDataStr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return userData;

    }

    public static void deletePersistantData(Context context)
    {
        Storage.getInstance(context).removeFromSharedPreferences(PERSISTANT_DATA_KEY);
    }
}
