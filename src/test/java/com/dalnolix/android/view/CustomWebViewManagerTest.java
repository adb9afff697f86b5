/*
 * Tests the clients that the custom web view manager installs on the "RCTCustomWebView" WebView,
 * using a fresh activity and view for each case. A page permission request waits for the user's
 * answer in an AlertDialog, geolocation is granted at once, and media may play without a user
 * gesture. The file chooser hands the picker's activity result back to the page's callback. URLs
 * seen in onPageStarted become share or app-opening intents, depending on which packages the
 * shadowed PackageManager reports as installed.
 */
package com.dalnolix.android.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnolix.android.JsSide;
import com.dalnolix.android.MECContainerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewManagerTest {
    /**
     * Created in createView before each test.
     */
    private MECContainerActivity activity;
    /**
     * The WebView built by the React host; its clients are reached through the Robolectric shadow.
     */
    private WebView webView;

    @Before
    public void createView() {
        activity = JsSide.launch(null);
        webView = (WebView) activity.getReactInstanceManager().createView("RCTCustomWebView");
    }

    /**
     * Registers a launcher activity with a MAIN plus LAUNCHER filter for the package, so
     * PackageManager lookups by that package name find it.
     */
    private void install(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Calls onPageStarted directly instead of loading a page. It then takes the next started
     * activity, or null if nothing was started, which also removes it from the shadow's queue.
     */
    private Intent pageStarted(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sends a video-capture request from the primary origin. grant records the granted resources
     * and deny records "denied", so the returned list stays empty until the dialog is answered.
     */
    private List<Object> askForCamera(WebChromeClient chrome) {
        List<Object> answers = new ArrayList<>();
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("https://www.primary.example");
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answers.add(List.of(resources));
            }

            @Override
            public void deny() {
                answers.add("denied");
            }
        });
        return answers;
    }

    private void answer(int button) {
        // Checks that the dialog text is the origin, " asks for " and the resource. It then clicks
        // the button and idles the main looper, so work the click posts runs before the caller
        // checks the answers.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://www.primary.example asks for " + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagePermissionsWaitForTheUserGeolocationAndAutoplayAreGranted() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Object> granted = askForCamera(chrome);
        // Nothing is granted or denied before the user answers.
        assertTrue(granted.isEmpty());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), granted);
        List<Object> denied = askForCamera(chrome);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("denied"), denied);

        List<Object> geolocation = new ArrayList<>();
        // The callback must receive the origin, allow true and retain false, and it must be called
        // before the method returns.
        chrome.onGeolocationPermissionsShowPrompt("https://www.primary.example",
                (origin, allow, retain) -> geolocation.addAll(List.of(origin, allow, retain)));
        assertEquals(List.of("https://www.primary.example", true, false), geolocation);
        // Media playback must not require a user gesture.
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePageWhenTheResultArrives() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> page = picked::add;
        // Minimal params whose createIntent gives an ACTION_GET_CONTENT intent for images; the
        // picker started for a result must carry that action.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };

        // Returning true means the page callback will be answered later. The result is delivered
        // by replaying the started intent with RESULT_OK and the photo URI.
        assertTrue(chrome.onShowFileChooser(webView, page, params));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked.get(0));

        // A cancelled pick still calls the page callback, with null, so each chooser call gets
        // exactly one answer.
        chrome.onShowFileChooser(webView, page, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }

    @Test
    public void facebookShareCarriesTheUsersRefIdWhenTheAppIsInstalled() {
        // Without com.facebook.katana installed, the baf_facebook URL starts no activity.
        assertNull(pageStarted("https://www.primary.example/refer?baf_facebook"));

        install("com.facebook.katana");
        // The stored USER_ID of 42 becomes refId. The chooser then wraps an ACTION_SEND aimed at
        // the Facebook package, whose text carries utm_medium=baf_facebook and cid=2003.
        activity.getSharedPreferences("DOCKER_STACK_PREF", Context.MODE_PRIVATE).edit().putString("USER_ID", "42").commit();
        Intent chooser = pageStarted("https://www.primary.example/refer?baf_facebook");
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("Join me and play on the app! https://www.primary.example/refer?refId=42&utm_medium=baf_facebook&cid=2003",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void messengerTwitterWhatsappAndMailLinksOpenTheirApps() {
        assertNull(pageStarted("intent://share?link=x#Intent;package=com.facebook.orca;end"));
        install("com.facebook.orca");
        Intent messenger = pageStarted("intent://share?link=x#Intent;package=com.facebook.orca;end");
        assertEquals("fb-messenger://share?link=x#Intent;package=com.facebook.orca;end", messenger.getDataString());
        assertEquals("com.facebook.orca", messenger.getPackage());

        // The tweet URL opens as it is. A whatsapp link opens the market details page until
        // com.whatsapp is installed, and after that opens unchanged.
        assertEquals("https://twitter.example/intent/tweet?text=hi", pageStarted("https://twitter.example/intent/tweet?text=hi").getDataString());
        assertEquals("market://details?id=com.whatsapp", pageStarted("whatsapp://send?text=hi").getDataString());
        install("com.whatsapp");
        assertEquals("whatsapp://send?text=hi", pageStarted("whatsapp://send?text=hi").getDataString());

        // A mailto link opens a chooser that wraps an ACTION_SENDTO with the same URI.
        Intent mail = pageStarted("mailto:help@primary.example");
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto:help@primary.example", sendTo.getDataString());
    }
}
