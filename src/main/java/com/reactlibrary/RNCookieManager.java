/*
 * Keeps a java.net CookieManager, installed as the process-wide CookieHandler, in step with a
 * SharedPreferences copy and the WebView cookie store. The first getInstance call reloads saved
 * Set-Cookie strings, indexes them by name in the static cookiesHashMap, and puts them into both
 * stores under the alternate host URL. persistCookies merges new strings into that map and saves
 * the result, and replicateFantasyCookies copies the map, with a domain rewrite, to the other
 * host. removeSessionCookie clears the WebView, builds a fresh handler and restores the saved
 * cookies except those containing SSID=.
 */
package com.reactlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNCookieManager {
    private static final String SET_COOKIE = "Set-Cookie";
    private static RNCookieManager instance;
    /**
     * Keyed by cookie name, so a later string for the same name replaces the earlier one; the
     * values keep the full Set-Cookie text with its attributes. Being static, it is shared by all
     * code in the process.
     */
    public static Map<String, String> cookiesHashMap = new HashMap<>();
    private String cookieSharedPreference = "com.rummycircle.network.cookies";
    private String sharedPreferenceCookieKey = "cookie_list";
    private CookieManager cookieManager;
    private final Context context;
    /**
     * Set from the altHostname argument; the restored cookies and the one-argument
     * setWebViewCookies target this URL.
     */
    private String RC_BASE_URL = "";
    /**
     * Set from the hostName argument; the replicated copies target this URL.
     */
    private String MYC_BASE_URL = "";
    private SharedPreferences sp;

    private RNCookieManager(Context context, String hostName, String altHostname) {
        this.context = context;
        this.RC_BASE_URL = altHostname;
        this.MYC_BASE_URL = hostName;
        try {
            sp = context.getSharedPreferences(cookieSharedPreference, Context.MODE_PRIVATE);
            // A null store means an in-memory store, so cookies outlive the process only through
            // the preferences copy; ACCEPT_ALL accepts cookies from any host.
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            // As the default handler, it lets HttpURLConnection requests in this process read and
            // store cookies here.
            CookieHandler.setDefault(cookieManager);
            String cookies = sp.getString(sharedPreferenceCookieKey, null);
            if (cookies != null) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<String>>() {
                }.getType();
                List<String> cookiesSP = gson.fromJson(cookies, listType);
                if (cookiesSP != null && cookiesSP.size() > 0) {
                    for (int i = 0; i < cookiesSP.size(); i++) {
                        // Only the first cookie parsed from each string is indexed. If a string
                        // cannot be parsed, the exception reaches the outer catch, so the rest of
                        // the restore, including the store and WebView updates, is skipped.
                        List<HttpCookie> cookieList = HttpCookie.parse(cookiesSP.get(i));
                        HttpCookie cookie = cookieList.get(0);
                        cookiesHashMap.put(cookie.getName(), cookiesSP.get(i));
                        Log.d("cookiehashmap", "NetworkUtils: " + new Gson().toJson(cookiesHashMap.keySet()));
                    }
                    Map<String, List<String>> headers = new HashMap<String, List<String>>() {
                        {
                            put("Set-Cookie", cookiesSP);
                        }
                    };
                    try {
                        // put reads the Set-Cookie list and stores each cookie against this URI,
                        // as if a response from that host had sent it.
                        cookieManager.put(URI.create(RC_BASE_URL), headers);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setWebViewCookies(cookiesSP);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked lazy creation: only the first call's arguments count, and later calls get the
     * existing instance whatever context and hosts they pass.
     */
    public static RNCookieManager getInstance(Context context, String hostName, String altHostName) {
        if (instance == null) {
            synchronized (RNCookieManager.class) {
                if (instance == null) {
                    instance = new RNCookieManager(context, hostName, altHostName);
                }
            }
        }
        return instance;
    }

    public void persistCookies(List<String> cookies) {
        try {
            // A null or empty list does nothing: no save and no replication.
            if (cookies != null && cookies.size() > 0) {
                for (String cookie : cookies) {
                    try {
                        List<HttpCookie> cookieList = HttpCookie.parse(cookie);
                        HttpCookie httpCookie = cookieList.get(0);
                        cookiesHashMap.put(httpCookie.getName(), cookie);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SharedPreferences.Editor editor = sp.edit();
                Collection<String> values = cookiesHashMap.values();
                // The saved list is the whole merged map, not just this call's cookies; for
                // example, saved {A, B} plus a call with B' and C gives A, B' and C, in map order.
                List<String> cookiesList = new ArrayList<>(values);
                Log.d("cookiesp", "cookie count: " + cookiesList.size());
                Gson gson = new Gson();
                String json = gson.toJson(cookiesList);
                if (json != null && !json.equals("")) {
                    Log.i("networkutils:cookiesp", "cookies saved");
                    editor.putString(this.sharedPreferenceCookieKey, json);
                }
                // commit writes synchronously, so the list is stored before replication and the
                // WebView update begin.
                editor.commit();
                // Replication reads the same static map, so it already sees the cookies merged
                // above.
                replicateFantasyCookies();
                setWebViewCookies(cookiesList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setWebViewCookies(List<String> cookies) {
        setWebViewCookies(cookies, RC_BASE_URL);
    }

    /**
     * Each full Set-Cookie string goes unchanged into the WebView store for baseUrl. Below API 21,
     * a CookieSyncManager session wraps the writes so they reach storage. Exceptions are printed,
     * not thrown.
     */
    public void setWebViewCookies(List<String> cookies, String baseUrl) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                for (String cookie : cookies) {
                    cookieManager.setCookie(baseUrl, cookie);
                }
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                for (String cookie : cookies) {
                    cookieManager.setCookie(baseUrl, cookie);
                }
                cookieSyncMngr.sync();
            }
            Log.d("NetworkUtils", "webcookies set for " + baseUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> replicateFantasyCookies() {
        if (cookiesHashMap.values() == null) {
            return Collections.emptyList();
        }
        Collection<String> values = cookiesHashMap.values();
        List<String> cookiesList = new ArrayList<>(values);
        List<String> replicatedCookiesList = new ArrayList<>();
        replicatedCookiesList.addAll(cookiesList);
        for (String cookie : cookiesList) {
            Log.d("NetworkUtils", "replicateFantasyCookies: " + cookie.split("=")[0]);
            if (!cookie.contains("Domain=www.")) {
                replicatedCookiesList.add(cookie.replace(".primary.example", ".secondary.example"));
            }
            if (cookie.contains("SSID=")) {
                String[] split = cookie.split(";");
                TextUtils.isEmpty(split[0].substring(5));
            }
        }
        Log.d("NetworkUtils", "size:" + replicatedCookiesList.size());
        for (String s : replicatedCookiesList) {
            Log.d("NetworkUtils", "replicateFantasyCookies: " + s.split("=")[0]);
        }
        // All three targets get the combined list: preferences under the key "Set-Cookie", and
        // both the java.net and WebView stores under MYC_BASE_URL.
        saveReplicatedCookiesInSharedPreferences(replicatedCookiesList);
        saveReplicatedFantasyCookiesInCookieManager(replicatedCookiesList);
        saveReplicatedCookiesInWebCookieManager(replicatedCookiesList);
        return replicatedCookiesList;
    }

    public void saveReplicatedFantasyCookiesInCookieManager(List<String> cookies) {
        // A null list is skipped, and an IOException from put is only printed.
        if (cookies != null) {
            Map<String, List<String>> fantasycookies = new HashMap<String, List<String>>() {
                {
                    put("Set-Cookie", cookies);
                }
            };
            try {
                cookieManager.put(URI.create(MYC_BASE_URL), fantasycookies);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveReplicatedCookiesInSharedPreferences(List<String> replicatedCookiesList) {
        // Reloads the preferences into the shared field before editing. This list goes under
        // "Set-Cookie", not under the key that the constructor and removeSessionCookie read back.
        sp = this.context.getSharedPreferences(cookieSharedPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String replicatedCookiesGson = gson.toJson(replicatedCookiesList);
        editor.putString("Set-Cookie", replicatedCookiesGson);
        Log.d("NetworkUtils", "replicateFantasyCookies: shared preferences updated");
        editor.commit();
    }

    public void saveReplicatedCookiesInWebCookieManager(List<String> webCookies) {
        setWebViewCookies(webCookies, MYC_BASE_URL);
    }

    /**
     * WebView cookies are cleared first, and the new java.net manager drops every cookie held in
     * memory before the saved list is restored. Throwable is caught, so no failure escapes.
     */
    public void removeSessionCookie() {
        try {
            removeCookies();
            sp = this.context.getSharedPreferences(cookieSharedPreference, Context.MODE_PRIVATE);
            // The field takes the new store too, so the restored cookies and later persistCookies
            // calls reach the store that is now the default handler.
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
            String cookies = sp.getString(sharedPreferenceCookieKey, null);
            if (cookies != null) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<String>>() {
                }.getType();
                List<String> cookiesList = gson.fromJson(cookies, listType);
                if (cookiesList != null && cookiesList.size() > 0) {
                    // Drop the session cookie before restoring the rest
                    for (int i = cookiesList.size() - 1; i >= 0; i--) {
                        if (cookiesList.get(i).contains("SSID=")) {
                            cookiesList.remove(i);
                        }
                    }
                    Map<String, List<String>> headers = new HashMap<>();
                    headers.put("Set-Cookie", cookiesList);
                    try {
                        cookieManager.put(URI.create(RC_BASE_URL), headers);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setWebViewCookies(cookiesList);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void removeCookies() {
        // From API 22, removeAllCookies runs asynchronously with no callback, and flush persists
        // the store; older levels use the legacy calls inside a sync session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
            return;
        }
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
        cookieSyncMngr.startSync();
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncMngr.stopSync();
        cookieSyncMngr.sync();
    }

    private void checkResponseHeaders(Map<String, List<String>> headers) {
    }
}
