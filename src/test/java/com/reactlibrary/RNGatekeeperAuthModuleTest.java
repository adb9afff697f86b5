/*
 * Robolectric tests of the gatekeeper auth module, reached through the container activity's React
 * context. Most calls go through communicate(action, payload, success callback, error callback):
 * BASE_URL sets the two hosts, SYNC_COOKIES writes cookies for both hosts, REMOVE_COOKIES clears
 * them, and ACCOUNT_EMAIL answers with the first account of type "com.google" or "". isFileExist
 * resolves whether a name exists in the app's files directory.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.webkit.CookieManager;

import com.dalnolix.android.JsSide;
import com.dalnolix.android.MECContainerActivity;
import com.facebook.react.bridge.PromiseImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNGatekeeperAuthModuleTest {
    private static final String PRIMARY = "https://www.primary.example";
    private static final String SECONDARY = "https://www.secondary.example";
    private MECContainerActivity activity;
    private RNGatekeeperAuthModule auth;
    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Each test gets a freshly launched activity and the module from its current React context.
     */
    @Before
    public void launch() {
        activity = JsSide.launch(null);
        auth = activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(RNGatekeeperAuthModule.class);
    }

    @Test
    public void syncCookiesSetsBothHostsAndRemoveCookiesClearsThem() {
        // BASE_URL gets null callbacks, so the test relies on that action calling neither of them.
        auth.communicate("BASE_URL", "{\"hostName\":\"" + SECONDARY + "\",\"altHostName\":\"" + PRIMARY + "\"}", null, null);
        // The third string holds two cookies split by a comma ("a=1; SameSite=None, b=2"), and
        // both must end up set; the www-only pref cookie must stay on the primary host.
        auth.communicate("SYNC_COOKIES", "[\"SSID=abc; Domain=.primary.example\",\"pref=dark; Domain=www.primary.example\","
                + "\"a=1; SameSite=None, b=2\"]", args -> answers.add("synced"), null);

        // CookieManager joins name=value pairs with "; ", so splitting on that gives one entry per
        // cookie.
        List<String> rc = List.of(CookieManager.getInstance().getCookie(PRIMARY).split("; "));
        List<String> myc = List.of(CookieManager.getInstance().getCookie(SECONDARY).split("; "));
        assertTrue(rc.containsAll(List.of("SSID=abc", "pref=dark", "a=1", "b=2")));
        assertTrue(myc.containsAll(List.of("SSID=abc", "Domain=.secondary.example", "a=1", "b=2")));
        assertFalse(myc.contains("pref=dark"));
        assertFalse(myc.contains("Domain=.primary.example"));
        // The success callback is called once for the whole batch, not once per cookie.
        assertEquals(1, answers.size());

        auth.communicate("REMOVE_COOKIES", "", null, null);
        // getCookie gives null, not "", once a host has no cookies left.
        assertNull(CookieManager.getInstance().getCookie(PRIMARY));
        assertNull(CookieManager.getInstance().getCookie(SECONDARY));
    }

    @Test
    public void accountEmailIsTheFirstGoogleAccountOrEmpty() {
        // With no accounts the action still succeeds and answers "", not an error.
        auth.communicate("ACCOUNT_EMAIL", "", args -> answers.add(args[0]), null);
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@mail.example", "com.google"));
        // An account of another type is ignored even though it is added after the Google one.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("other@mail.example", "com.other"));
        auth.communicate("ACCOUNT_EMAIL", "", args -> answers.add(args[0]), null);
        assertEquals(List.of("", "player@mail.example"), answers);
    }

    @Test
    public void isFileExistLooksInTheAppsFilesDir() throws Exception {
        // Mode 0 is MODE_PRIVATE; this creates an empty file in the activity's files directory.
        activity.openFileOutput("offline.json", 0).close();
        auth.isFileExist("offline.json", new PromiseImpl(args -> answers.add(args[0]), args -> answers.add(args[0])));
        auth.isFileExist("missing.json", new PromiseImpl(args -> answers.add(args[0]), args -> answers.add(args[0])));
        assertEquals(List.of(true, false), answers);
    }
}
