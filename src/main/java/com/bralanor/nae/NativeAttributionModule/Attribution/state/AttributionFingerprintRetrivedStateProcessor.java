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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the state after a fingerprint is read. It posts device data with the fingerprint to the
 * NAE install endpoint and stores the merged reply. It then rewrites and renames APK files and
 * moves on to the referral-data states.
 */
public class AttributionFingerprintRetrivedStateProcessor implements IAttributionStateProcessor {

    private static final String TAG = "AttributionFingerprintR";
    private static final String LOG_TAG = AttributionFingerprintRetrivedStateProcessor.class.getSimpleName();
    private Context context = null;
    private Callback callback;
    private String fingerprint = null, naeURL = null;
    private AttributionType attributionType;
    private int installFlag = -1;
    private Bundle data = null;
    private static final int FRESH_INSTALL_FLAG = 0;
    private static final int REPEAT_INSTALL_FLAG = 1;
    public AttributionFingerprintRetrivedStateProcessor() {
    }

    @Override
    public void process(Context context, Bundle data, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.data = data;
        this.fingerprint = data.getString("fingerprint");
        this.naeURL = data.getString("url");
        // fingerprint_type must name an AttributionType constant, or valueOf throws.
        this.attributionType = AttributionType.valueOf(data.getString("fingerprint_type"));
        // A missing install_flag reads as 0, the fresh-install value.
        this.installFlag = data.getInt("install_flag");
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
                String apiResponse = fetchNAEData();
                if (TextUtils.isEmpty(apiResponse)) {
                    return null;
                }
                JSONObject object = new JSONObject(apiResponse);
                // Keeps the flag that was sent, unlike the referral-data processor, which always
                // stores 1.
                object.put("install_flag", installFlag);
                boolean isWritten = Storage.getInstance(AttributionFingerprintRetrivedStateProcessor.this.context).saveNAEResponse(object.toString());
                // APK rewriting runs on a separate thread, so onPostExecute may move to the next
                // state before the files are changed. The thread ends once the rewrite is done.
                ExecutorService apkExecutor = Executors.newSingleThreadExecutor();
                apkExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isWritten && apiResponse!= null) {
                            // Only a directory fingerprint on a fresh install is rewritten, so its
                            // entry then carries flag 1.
                            if (attributionType == AttributionType.TYPE_DIRECTORY_FINGERPRINT) {
                                if (installFlag == FRESH_INSTALL_FLAG) {
                                    changeFlag(REPEAT_INSTALL_FLAG);
                                }
                            }
                            // Runs after any flag rewrite and for every fingerprint type, once the
                            // write succeeded.
                            renameFiles(AttributionType.TYPE_FILENAME_FINGERPRINT.getPrefix(), "");
                        }
                    }
                });
                apkExecutor.shutdown();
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
            if (TextUtils.isEmpty(result)) {
                Log.d(LOG_TAG, "No NAE data is received, clear all callbacks");
                callback.onAttributionComplete(false);
                callback.onMovedToState(AttributionState.STATE_ATTRIBUTION_UNAVAILABLE, null);
            } else {
                // With referral data already cached, goes straight to the retrieved state, passing
                // it under appsflyerReferralData. Otherwise it waits, and the same bundle,
                // including "url", is passed on.
                String appsflyerAttributionCache = Storage.getInstance(context).getAppsflyerAttributionCache();
                if (!TextUtils.isEmpty(appsflyerAttributionCache)) {
                    data.putString("appsflyerReferralData",appsflyerAttributionCache == null ? "" : appsflyerAttributionCache);
                    callback.onMovedToState(AttributionState.STATE_APPSFLYER_ATTRIBUTION_RETRIEVED, data);
                } else {
                    callback.onMovedToState(AttributionState.STATE_WAITING_FOR_APPSFLYER_ATTRIBUTION,data);
                }
            }
        }
    }

    private String fetchNAEData() throws JSONException, MalformedURLException {
        String naeEndpoint = null;
        if (Utils.isPlayCircle) {
            // Same order as the other processor, with pc_install, ft_install and install as
            // suffixes.
            naeEndpoint = Utils.getURIWithAdditionalParams(Uri.parse(naeURL), "pc_install", null).toString();
        } else if(Constants.REVERIE_CHANNEL_ID.equals(Utils.getChannelId())) {
            naeEndpoint = Utils.getURIWithAdditionalParams(Uri.parse(naeURL), "ft_install", null).toString();
        } else {
            naeEndpoint = Utils.getURIWithAdditionalParams(Uri.parse(naeURL), "install", null).toString();
        }
        Log.d(LOG_TAG, "in fetchNAE data URL: " + naeEndpoint);
        URL url = new URL(naeEndpoint);
        JSONObject deviceData = Device.getInstance(context).asJsonObject();
        if (deviceData == null) {
            return null;
        }
        deviceData.put("fingerprint", fingerprint);
        deviceData.put("install_flag", installFlag);

        // Parsed only so that malformed user data fails the request
        if (data.containsKey("userData")) {
            new JSONObject(data.getString("userData"));
        }

        // Bundle entries outside APP_KEYS overwrite same-named device fields; fingerprint and
        // install_flag get the same values back.
        for (String key : data.keySet()) {
            if (Constants.APP_KEYS.contains(key)) {
                continue;
            }
            deviceData.put(key, data.get(key));
        }
        Log.i(TAG, "fetchNAEData NAE: " + deviceData.toString());
        String response = NetworkUtils.getInstance().postData(url, Constants.CONTENT_TYPE, deviceData.toString());

        if (response == null) {
            Log.d(LOG_TAG, "in fetchParams(), no data received");
            return null;
        }
        // A reply that is not JSON or whose "data" is missing or not an object throws
        // JSONException, which doInBackground turns into a null result.
        JSONObject responseObject = new JSONObject(response);
        JSONObject responseData = responseObject.getJSONObject("data");
        // Sent fields are merged into the server's data object and override any server keys of the
        // same name.
        response = mergeDeviceData(deviceData, responseData);
        return response;

    }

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

    // Rewrites each APK, renaming the fingerprint directory entry so it carries the given install flag
    private void changeFlag(int flag) {
        for (File file : Utils.getAllApkFilesWithPackageName(context, context.getApplicationContext().getPackageName(), null,
                null)) {
            try (ZipFile zipFile = new ZipFile(file)) {
                List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
                byte[] buffer = new byte[512];
                String fileName = file.getName();
                // The archive is written to a sibling file ending in _temp, then the original is
                // deleted and the temp renamed to its name. An exception before the delete, such
                // as a failed copy of one entry, leaves the original in place.
                String tempName = fileName + "_temp";
                File temp = new File(file.getParentFile(), tempName);
                FileOutputStream fos = new FileOutputStream(temp);
                ZipOutputStream zos = new ZipOutputStream(fos);
                for (ZipEntry zipEntry : entries) {
                    try {
                        String name = zipEntry.getName();
                        if (name == null) {
                            name = "";
                        }
                        String newName = zipEntry.getName();
                        // The entry name becomes assets/<directory prefix><fingerprint>-<flag>/.
                        // For example, fingerprint "abc" with flag 1 gives assets/<prefix>abc-1/.
                        // The entry's bytes are still copied.
                        if (name.contains(fingerprint))
                            newName = "assets/" + AttributionType.TYPE_DIRECTORY_FINGERPRINT.getPrefix() + fingerprint + "-" + flag + "/";

                        zos.putNextEntry(new ZipEntry(newName));

                        InputStream is = zipFile.getInputStream(zipEntry);
                        if (is != null) {
                            while (is.available() > 0) {
                                zos.write(buffer, 0, is.read(buffer));
                            }
                            is.close();
                        }
                        zos.closeEntry();
                    } catch (IOException ie) {
                        zos.close();
                        throw ie;
                    }
                }
                zos.flush();
                zos.close();
                fos.close();
                file.delete();
                temp.renameTo(new File(temp.getParent() + "/" + fileName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renames each APK of this package matching the given filters to a numbered .apk in the same
     * directory, with the number rising by one per file.
     */
    private void renameFiles(String contains, String endsWith) {
        Log.d(LOG_TAG, "renaming files");
        int index = 0;
        final List<File> files = Utils.getAllApkFilesWithPackageName(context, context.getApplicationContext().getPackageName(),
                contains, endsWith);
        for (File apk : files) {
            try {
                // Numbers already taken in the file's directory are skipped, so no APK is
                // overwritten.
                while (new File(apk.getParentFile(), "RummyCircle" + index + ".apk").exists()) {
                    index++;
                }
                boolean flag = apk.renameTo(new File(apk.getParentFile().getPath() + "/" + "RummyCircle" + index + ".apk"));
                index++;
                Log.d(LOG_TAG, "Renamed File" + flag + "0000-- " + " " + apk.getParentFile().getPath() + "/RummyCircle"
                        + index
                        + ".apk");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
