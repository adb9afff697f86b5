/*
 * Provides a React Native module, RNGatekeeperAuth, that routes string-keyed commands from
 * JavaScript to native work. communicate maps the key to an action number and dispatches base URL
 * setup, WebView cookie sync or removal, a notifier connection, attribution setup or a Google
 * account lookup. BASE_URL has to come before SYNC_COOKIES, because the cookie sync writes to the
 * two URLs that this action stores in module fields, which otherwise keep their initial values.
 * isFileExist and startScan are small standalone helpers.
 */
package com.reactlibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.bralanor.nativenotifierClient.config.ConfigProps;
import com.bralanor.nativenotifierClient.handlers.NotifierRequestHandler;
import com.bralanor.nativenotifierClient.util.NotifierConstants;
import com.dalnolix.android.utils.EDSMessageHandler;
import com.dalnolix.android.utils.MECController;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RNGatekeeperAuthModule extends ReactContextBaseJavaModule {
    private String RC_BASE_URL = "";
    private String MYC_BASE_URL = "";
    private final ReactApplicationContext reactContext;

    public RNGatekeeperAuthModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNGatekeeperAuth";
    }

    @ReactMethod
    public void startScan(Callback successCallback) {
        // Calls back at once with no arguments; no scanning happens here.
        successCallback.invoke();
    }

    @ReactMethod
    public void isFileExist(String filename, Promise promise) {
        try {
            // Opens the name inside the app's private files directory; any failure, a missing file
            // included, resolves false instead of rejecting.
            InputStream inputStream = this.reactContext.openFileInput(filename);
            inputStream.close();
            promise.resolve(true);
        } catch (Throwable e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void communicate(String key, String data, Callback successCallback, Callback errorCallback) {
        int action;
        Log.d("NCM", "communicate(): Key: " + key);
        // An unknown key maps to -1 and matches no branch, so nothing runs and neither callback
        // fires; BASE_URL and REMOVE_COOKIES also invoke neither callback.
        switch (key) {
            case "NOTIFIER":
                action = 3;
                break;
            case "INIT_ATTRIBUTION":
                action = 4;
                break;
            case "BASE_URL":
                action = 0;
                break;
            case "ACCOUNT_EMAIL":
                action = 5;
                break;
            case "REMOVE_COOKIES":
                action = 2;
                break;
            case "SYNC_COOKIES":
                action = 1;
                break;
            default:
                action = -1;
                break;
        }
        if (action == 0) {
            // data must be a JSON object with string fields hostName and altHostName, mapped as in
            // RNCookieManager: hostName to MYC_BASE_URL and altHostName to RC_BASE_URL. A parse
            // failure throws out of communicate, since this branch has no catch.
            JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
            MYC_BASE_URL = jsonObject.get("hostName").getAsString();
            RC_BASE_URL = jsonObject.get("altHostName").getAsString();
        } else if (action == 1) {
            Log.d("NCM", "communicate(): SYNC_COOKIES");
            syncCookies(data, successCallback);
        } else if (action == 2) {
            Log.d("NCM", "communicate(): REMOVE_COOKIES");
            // With a null callback, JavaScript gets no signal when the removal finishes.
            removeCookies(null);
        } else if (action == 3) {
            Log.d("NCM", "communicate(): NOTIFIER");
            // data must be a JSON object with url, userId and channel.
            try {
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                // USER_ID is read as a long and CHANNEL as an int; a parse error or missing key
                // goes to errorCallback as the exception message.
                new NotifierRequestHandler().initNotifierConn(jsonObject.get("url").getAsString(),
                        jsonObject.get(NotifierConstants.USER_ID).getAsLong(), jsonObject.get(NotifierConstants.CHANNEL).getAsInt(),
                        new EDSMessageHandler(), new ConfigProps());
            } catch (Exception e) {
                errorCallback.invoke(e.getMessage());
            }
        } else if (action == 4) {
            // MECController keeps the launcher activity as its context.
            MECController.getInstance(getCurrentActivity()).initAttribution(this.reactContext, successCallback, data);
        } else if (action == 5) {
            String emailId = "";
            // Only the first account of type "com.google" is reported; with none, the callback
            // gets an empty string.
            Account[] account = AccountManager.get(this.reactContext).getAccountsByType("com.google");
            if (account.length > 0) {
                emailId = account[0].name;
            }
            Log.d("NCM", "communicate(): ACCOUNT_EMAIL: emailId: " + emailId);
            successCallback.invoke(emailId);
        }
    }

    /**
     * On API 22 and later the removal runs asynchronously; callback, when given, runs once it is
     * done.
     */
    private void removeCookies(ValueCallback<Boolean> callback) {
        // Below API 22, everything runs synchronously inside a sync session, and the callback, if
        // given, receives true straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this.reactContext);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
            if (callback != null) {
                callback.onReceiveValue(true);
            }
            return;
        }
        CookieManager.getInstance().removeAllCookies(callback);
        CookieManager.getInstance().flush();
    }

    private void syncCookies(String cookieStr, Callback successCallback) {
        List<String> fantasyCookies = new ArrayList<>();
        List<String> cookies = new Gson().fromJson(cookieStr, List.class);
        for (String cookie : cookies) {
            Log.d("NCM", "syncCookies(): " + cookie.split("=")[0]);
            if (!cookie.contains("Domain=www.")) {
                fantasyCookies.add(cookie.replace(".primary.example", ".secondary.example"));
            }
        }
        // Clearing first leaves the WebView holding exactly these cookies. They are set once the
        // removal is done, so it cannot erase them.
        removeCookies(removed -> {
            // The originals go to RC_BASE_URL and the rewritten copies to MYC_BASE_URL; only after
            // both does JavaScript hear back through successCallback.
            setWebViewCookies(cookies, RC_BASE_URL);
            setWebViewCookies(fantasyCookies, MYC_BASE_URL);
            successCallback.invoke();
        });
    }

    private void setWebViewCookies(List<String> cookies, String baseUrl) {
        Log.d("NCM", "RN-rum setWebViewCookies() url: " + baseUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (String cookie : cookies) {
                // Each attribute of the cookie string is set separately, without duplicates
                String[] multipleCookies = cookie.split(";");
                // The set drops exact repeats but not their order, so parts are set in no fixed
                // order; "a=1; Path=/; Path=/" splits into "a=1" and " Path=/" twice and sets two
                // items, each keeping its leading space.
                Set<String> set = new HashSet<>(Arrays.asList(multipleCookies));
                String[] arrayWithoutDuplicates = set.toArray(new String[0]);
                for (String item : arrayWithoutDuplicates) {
                    // A part such as "SameSite=None, c=3" is split on commas and only the trimmed
                    // second piece, "c=3", is set; the SameSite piece itself is never set.
                    if (item.contains("SameSite=None,")) {
                        Log.d("NCM", "RN-rum SameSite url: " + baseUrl + " item: " + item.split("=")[0]);
                        String[] splitSameSiteCookie = item.split(",");
                        cookieManager.setCookie(baseUrl, splitSameSiteCookie[1].trim());
                    } else {
                        Log.d("NCM", "RN-rum else url: " + baseUrl + " item: " + item.split("=")[0]);
                        cookieManager.setCookie(baseUrl, item);
                    }
                }
            }
        } else {
            // Below API 21, each full string is set unchanged, without the splitting above;
            // createInstance has to run before getInstance, which otherwise throws.
            CookieSyncManager.createInstance(getReactApplicationContext());
            CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (String cookie : cookies) {
                cookieManager.setCookie(baseUrl, cookie);
            }
            cookieSyncMngr.sync();
        }
        Log.d("NCM", "RN-rum setWebViewCookies() done: " + baseUrl);
    }
}
