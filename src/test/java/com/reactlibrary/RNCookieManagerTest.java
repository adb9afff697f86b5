/*
 * Robolectric test of RNCookieManager across the WebView CookieManager, the default java.net
 * CookieHandler and the shared preferences that hold saved cookies. Cookies saved before the
 * manager exists must be restored into both stores for the primary host. persistCookies must merge
 * new cookies into the saved list and replicate primary-domain cookies to the secondary host under
 * a "Set-Cookie" key. removeSessionCookie must drop SSID from the live stores while the saved list
 * keeps it.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNCookieManagerTest {
    private static final String PRIMARY = "https://www.primary.example";
    private static final String SECONDARY = "https://www.secondary.example";

    /**
     * getCookie gives null when the host has no cookies; mapping it to "" lets the contains checks
     * run without a null check.
     */
    private static String webCookies(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        return cookies == null ? "" : cookies;
    }

    /**
     * The Cookie header comes back as a list, and toString gives its bracketed form, so callers
     * only use contains on the result.
     */
    private static String javaNetCookies(String url) throws Exception {
        List<String> header = CookieHandler.getDefault().get(URI.create(url), Collections.emptyMap()).get("Cookie");
        return header == null ? "" : header.toString();
    }

    @Test
    public void savedCookiesAreRestoredPersistedReplicatedAndTheSessionCookieRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences saved = app.getSharedPreferences("com.rummycircle.network.cookies", 0);
        // Two saved Set-Cookie strings, one with a domain and one host-only; commit() writes at
        // once, so they are stored before getInstance reads them.
        saved.edit().putString("cookie_list", new Gson().toJson(List.of("SSID=old; Domain=.primary.example; Path=/", "theme=dark; Path=/"))).commit();

        // The secondary host is passed before the primary one.
        RNCookieManager cookies = RNCookieManager.getInstance(app, SECONDARY, PRIMARY);
        assertTrue(webCookies(PRIMARY).contains("SSID=old"));
        assertTrue(javaNetCookies(PRIMARY).contains("SSID=old"));
        assertTrue(javaNetCookies(PRIMARY).contains("theme=dark"));

        cookies.persistCookies(List.of("SSID=new; Domain=.primary.example; Path=/", "lang=en; Domain=www.primary.example; Path=/"));
        List<?> savedList = new Gson().fromJson(saved.getString("cookie_list", null), List.class);
        // Three entries: SSID=new replaces SSID=old, theme=dark stays and lang=en is added.
        assertEquals(3, savedList.size());
        assertTrue(savedList.contains("SSID=new; Domain=.primary.example; Path=/"));
        List<?> replicated = new Gson().fromJson(saved.getString("Set-Cookie", null), List.class);
        assertTrue(replicated.contains("SSID=new; Domain=.secondary.example; Path=/"));
        assertFalse(replicated.contains("lang=en; Domain=www.secondary.example; Path=/"));
        assertEquals(5, replicated.size());
        assertTrue(webCookies(SECONDARY).contains("SSID=new"));
        assertTrue(javaNetCookies(SECONDARY).contains("SSID=new"));

        cookies.removeSessionCookie();
        assertFalse(webCookies(PRIMARY).contains("SSID"));
        assertTrue(webCookies(PRIMARY).contains("theme=dark"));
        assertTrue(webCookies(PRIMARY).contains("lang=en"));
        assertFalse(javaNetCookies(PRIMARY).contains("SSID"));
        // Removing the session cookie clears the live stores only; the saved list still holds
        // SSID=new.
        assertTrue(new Gson().fromJson(saved.getString("cookie_list", null), List.class).contains("SSID=new; Domain=.primary.example; Path=/"));

        // Persisting after removal must still replicate to the secondary host.
        cookies.persistCookies(List.of("SSID=next; Domain=.primary.example; Path=/"));
        assertTrue(javaNetCookies(SECONDARY).contains("SSID=next"));
    }
}
