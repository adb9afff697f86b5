/*
 * Configures the filename and directory fingerprint types from optional bundle keys, then looks
 * for an install fingerprint on a single background thread. The asset scan is tried first; APK
 * files found by Utils are tried only if it yields nothing usable. The result always goes through
 * handleFingerprintAvailable, which reports the fingerprint and then moves to
 * STATE_FINGERPRINT_RETRIEVED. The data, callback and context fields are set by process and read
 * later by the task, and installFlag is written by the asset scan and read when the output bundle
 * is built.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.system.StructStat;
import android.text.TextUtils;
import android.util.Log;

import com.bralanor.nae.NativeAttributionModule.Device;
import com.bralanor.nae.NativeAttributionModule.util.UserUtils;
import com.bralanor.nae.NativeAttributionModule.util.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState.STATE_ATTRIBUTION_UNAVAILABLE;
import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState.STATE_FINGERPRINT_RETRIEVED;
import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState.STATE_PROCESSING;
import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionType.TYPE_DIRECTORY_FINGERPRINT;
import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionType.TYPE_FILENAME_FINGERPRINT;
import static com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionType.TYPE_WORD_OF_MOUTH;

public class AttributionInitStateProcessor implements IAttributionStateProcessor {
    private static final String LOG_TAG = AttributionInitStateProcessor.class.getSimpleName();

    private Bundle data = null;
    private Callback callback = null;
    private Context context = null;

    private ExecutorService executor = null;
    /**
     * Parsed from the asset name; stays 0 when no asset matches, and a third name part that is not
     * a number resets it to 0.
     */
    private int installFlag = 0;

    @Override
    public void process(Context context, Bundle data, Callback callback) {
        this.data = data;
        this.callback = callback;
        this.context = context;

        String prefix;
        String suffix;
        String fallbackString;

        // Each override applies only when present and non-empty. The setters change the shared
        // enum constants, so a value stays in effect for all readers until set again.
        prefix = data.getString("file_prefix");
        if (!TextUtils.isEmpty(prefix)) {
            TYPE_FILENAME_FINGERPRINT.setPrefix(prefix);
        }

        suffix = data.getString("file_suffix");
        if (!TextUtils.isEmpty(suffix)) {
            TYPE_FILENAME_FINGERPRINT.setSuffix(suffix);
        }

        fallbackString = data.getString("file_fingerprint_fallback");
        if (!TextUtils.isEmpty(fallbackString)) {
            TYPE_FILENAME_FINGERPRINT.setFallbackString(fallbackString);
        }

        prefix = data.getString("directory_prefix");
        if (!TextUtils.isEmpty(prefix)) {
            TYPE_DIRECTORY_FINGERPRINT.setPrefix(prefix);
        }

        suffix = data.getString("directory_suffix");
        if (!TextUtils.isEmpty(suffix)) {
            TYPE_DIRECTORY_FINGERPRINT.setSuffix(suffix);
        }

        fallbackString = data.getString("directory_fingerprint_fallback");
        if (!TextUtils.isEmpty(fallbackString)) {
            TYPE_DIRECTORY_FINGERPRINT.setFallbackString(fallbackString);
        }

        retrieveFingerprint();
    }

    private void retrieveFingerprint() {
        executor = Executors.newSingleThreadExecutor();
        // The state becomes PROCESSING on the caller's thread before the lookup starts on its own
        // thread, so a fingerprint reported early is not overwritten. The executor's thread ends
        // once the lookup is done.
        callback.onMovedToState(STATE_PROCESSING, null);
        executor.submit(new RetrieveFingerprintTask());
        executor.shutdown();
    }

    private void setDeviceParams(){
        // Always overwrites the ad id and LAT, whereas the state machine only fills them when
        // null.
        Device device = Device.getInstance(context);

        device.setAdvId(UserUtils.getAdvId(context));
        device.setLat(UserUtils.getLAT(context));

    }

    private void handleFingerprintAvailable(String attributionTypeDirName, String fingerprint) {
        Bundle outputBundle = new Bundle();
        outputBundle.putString("fingerprint_type", attributionTypeDirName);
        outputBundle.putString("fingerprint", fingerprint);
        outputBundle.putInt("install_flag", installFlag);
        // The input data is added last, so an input key named fingerprint_type, fingerprint or
        // install_flag replaces the value put above.
        outputBundle.putAll(data);

        // Reported before the state change so the callback can record the type first; with the
        // state machine as callback, the next state's process then runs on this worker thread.
        callback.onFingerprintAvailable(fingerprint, outputBundle);
        callback.onMovedToState(STATE_FINGERPRINT_RETRIEVED, outputBundle);
    }

    private void handleFingerprintUnavailable(Bundle outputBundle) {
        callback.onMovedToState(STATE_ATTRIBUTION_UNAVAILABLE, outputBundle);
    }

    private class RetrieveFingerprintTask implements Runnable {

        @Override
        public void run() {
            setDeviceParams();
            String attributionTypeDirName = TYPE_WORD_OF_MOUTH.name();
            String fingerprint = getFingerPrintFromAPK();
            // A directory result that is empty or equals its fallback string falls through to the
            // file-name lookup; if that also fails, the fingerprint is empty and the type stays
            // word of mouth.
            if (!TextUtils.isEmpty(fingerprint) && !fingerprint.equals(TYPE_DIRECTORY_FINGERPRINT.getFallbackString())) {
                attributionTypeDirName = TYPE_DIRECTORY_FINGERPRINT.name();
            } else {
                fingerprint = getFingerPrintFromFileName();
                if (!TextUtils.isEmpty(fingerprint) && !fingerprint.equals(TYPE_FILENAME_FINGERPRINT.getFallbackString())) {
                    attributionTypeDirName = TYPE_FILENAME_FINGERPRINT.name();
                } else {
                    fingerprint = "";
                }
            }
            handleFingerprintAvailable(attributionTypeDirName, fingerprint);
        }
    }

    /**
     * Takes the first root asset whose name contains the directory prefix and splits it on dashes:
     * rc-abc123-1 gives fingerprint abc123 and install flag 1. For rc-abc, index 2 throws, ending
     * the scan through the Throwable catch with fingerprint abc and installFlag unchanged.
     */
    public String getFingerPrintFromAPK() {
        String fingerPrint = "";

        String fingerPrintFileNamePrefix = TYPE_DIRECTORY_FINGERPRINT.getPrefix();
        try {
            AssetManager assetManager = context.getAssets();
            String[] files = assetManager.list("");
            for (String filename : files) {
                Log.d(LOG_TAG, "rc-filename : " + filename);
                if (filename.contains(fingerPrintFileNamePrefix)) {
                    String tempData[] = filename.split("-");
                    fingerPrint = tempData[1];
                    try {
                        installFlag = Integer.parseInt(tempData[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        installFlag = 0;
                    }
                    Log.d(LOG_TAG, "fingerprint found in assets : " + fingerPrint);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }

        return fingerPrint;
    }

    /**
     * Picks the matching APK with the latest access time and strips prefix and suffix from its
     * name: with prefix app_ and suffix .apk, app_xyz.apk gives xyz. An empty list gives an empty
     * string.
     */
    private String getFingerPrintFromFileName() {
        String fingerPrint = "";

        String prefix = TYPE_FILENAME_FINGERPRINT.getPrefix();
        String suffix = TYPE_FILENAME_FINGERPRINT.getSuffix();
        long lastAccessed = 0;
        List<File> allApkFiles = Utils.getAllApkFilesWithPackageName(context, context.getApplicationContext().getPackageName(), prefix, suffix);

        for (File apkFile : allApkFiles) {
            String apkFileName = apkFile.getName();
            // Strict comparison from 0 skips files whose time reads 0, as when lstat fails, and
            // keeps the first of equal times.
            if (lastAccessed < getLastAccessed(apkFile)) {
                fingerPrint = apkFileName.substring(prefix.length(), apkFileName.length() - suffix.length());
                lastAccessed = getLastAccessed(apkFile);
            }
        }

        return fingerPrint;
    }


    @SuppressLint("PrivateApi")
    private long getLastAccessed(File file) {
        Log.d(LOG_TAG, "in getLastAccessed()");
        long timeStamp = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                StructStat stat = Os.lstat(file.getAbsolutePath());
                timeStamp = stat.st_atime;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            timeStamp = 0;
            try {
                Class<?> libCore = Class.forName("libcore.io.Libcore");
                Field osField = libCore.getDeclaredField("os");
                if (!osField.isAccessible())
                    osField.setAccessible(true);

                Object os = osField.get(null);
                Method lstat = os.getClass().getMethod("lstat", String.class);
                Object obj = lstat.invoke(os, file.getAbsolutePath());
                Field st = obj.getClass().getDeclaredField("st_atime");
                if (!st.isAccessible())
                    st.setAccessible(true);
                timeStamp = st.getLong(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(LOG_TAG, "File name: " + file.getName() + "Last accesed time:" + timeStamp);
        return timeStamp;
    }

}
