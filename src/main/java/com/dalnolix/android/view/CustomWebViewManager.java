/*
 * Sets up the React Native web view for the RCTCustomWebView component on top of the community web
 * view manager, and replaces its chrome client and its page client. The chrome client asks the
 * user about page permission requests and grants location to every origin. It sends file chooser
 * requests to the module reached through the package and swallows console messages. The page
 * client checks each URL as loading starts and sends matching share, intent, chat and mailto links
 * to external activities. setPackage must run before a page opens a file chooser.
 */
package com.dalnolix.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.dalnolix.android.R;
import com.reactnativecommunity.webview.RNCWebViewManager;

@ReactModule(name = CustomWebViewManager.REACT_CLASS)
public class CustomWebViewManager extends RNCWebViewManager {
    protected static final String REACT_CLASS = "RCTCustomWebView";
    /**
     * Set by the package when it creates this manager. getModule reads through it, so it stays
     * null until setPackage runs.
     */
    private CustomWebViewPackage reactPackage;

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        // The cast relies on the parent returning its RNCWebView subclass. The chrome client set
        // next replaces the one the parent attached.
        RNCWebView customWebView = (RNCWebView) super.createViewInstance(reactContext);
        customWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                Log.d("", "onPermissionRequest");
                // The user sees the page's origin and what it asks for, and grants or denies it.
                new AlertDialog.Builder(customWebView.getContext())
                        .setMessage(permissionRequest.getOrigin() + " asks for " + TextUtils.join(", ", permissionRequest.getResources()))
                        .setPositiveButton("Allow", (dialog, which) -> permissionRequest.grant(permissionRequest.getResources()))
                        .setNegativeButton("Deny", (dialog, which) -> permissionRequest.deny())
                        .setCancelable(false)
                        .show();
            }

           @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every origin without asking. The false third argument means
                // the grant is not kept, so this runs again on later requests.
                callback.invoke( origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The returned value tells the web view whether the module took charge of
                // filePathCallback. This throws if setPackage never ran or the package has not yet
                // created its module.
                return getModule().startPhotoPickerIntent(filePathCallback, fileChooserParams);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks every console message as handled, so none reach the default
                // log output.
                return true;
            }

        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is a static call, so debugging of page contents is turned on for every web view
            // in the process.
            WebView.setWebContentsDebuggingEnabled(true);
        }
       if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            // Lets media start playing without a user gesture. The setting exists only from API
            // 17.
            customWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        return customWebView;
    }

    /**
     * Subclass of {@link RNCWebViewClient} that hands share, messenger and mail links
     * over to the matching external apps when a page starts loading.
     */
    protected static class CustomWebViewClient extends RNCWebViewClient {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView,url,favicon);

            try {
                // The first two checks and the final if/else are independent, so one URL can
                // trigger more than one of them.
                if (url.contains("baf_facebook")) {
                    PackageManager pm = webView.getContext().getPackageManager();
                    // Check if FB app is installed
                    Intent intent = pm.getLaunchIntentForPackage("com.facebook.katana");
                    // Share through the FB app
                    if (intent != null) {
                        // Stopping and stepping back keeps the page with the link on screen while
                        // the share sheet opens. If the package is missing, nothing is stopped and
                        // the page loads normally.
                        webView.stopLoading();
                        webView.goBack();
                        startIntent("com.facebook.katana", "baf_facebook", webView);
                    }
                }
                if(url.contains("intent://") && url.contains("com.facebook.orca")) {
                    Context context = webView.getContext();
                    //Messenger app package name
                    final String packageName = "com.facebook.orca";
                    //Intent to check if the app is installed or not
                    Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    // Loading stops even when the app is absent, so in that case the link does
                    // nothing.
                    webView.stopLoading();
                    if(i != null) {

                        String messengerURI = url.replace("intent://", "fb-messenger://");

                        Uri uri = Uri.parse(messengerURI);

                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage(packageName);

                        webView.getContext().startActivity(intent);

                    }
                }
                // The substrings can appear anywhere in the URL. The generic view intent lets the
                // system pick any app or browser that handles it.
                if (url != null && (url.contains("twitter") || url.contains("whatsapp://"))) {
                    String viewUrl = url;
                    // Without WhatsApp installed, open its store page instead
                    if(url.contains("whatsapp") && webView.getContext().getPackageManager().getLaunchIntentForPackage("com.whatsapp") == null){
                        viewUrl = "market://details?id=com.whatsapp";
                    }
                    webView.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl));
                    webView.getContext().startActivity(intent);
                }else if (url.contains("mailto:")) {
                    Uri emailUri = Uri.parse(url);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(emailUri);
                    webView.stopLoading();
                    webView.getContext().startActivity(Intent.createChooser(emailIntent, "Send email"));
                }
            }catch (Exception e){
                // Any failure, such as no activity to handle an intent, is logged and swallowed,
                // and page loading continues.
                Log.e("CustomeWebViewManger", "error in onPageStarted", e);
            }
        }

        /**
         * Builds a plain-text share limited to the given package. The stored user id and the
         * medium are appended as query parameters to the text and URL from resources.
         */
        private void startIntent(String packageName, String medium, WebView webView) {
            // When the preference is absent, concatenation writes the literal null, giving
            // refId=null&utm_medium=baf_facebook&cid=2003.
            String sAffiliateId = webView.getContext().getSharedPreferences("DOCKER_STACK_PREF", Context.MODE_PRIVATE).getString("USER_ID", null);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getContext().getResources().getString(R.string.baf_message_myc)
                    + webView.getContext().getResources().getString(R.string.baf_url_myc) + "refId=" + sAffiliateId + "&utm_medium=" + medium + "&cid=2003");
            shareIntent.setType("text/plain");
            shareIntent.setPackage(packageName);
            try {
                webView.getContext().startActivity(Intent.createChooser(shareIntent, "Share"));
            } catch (Exception ex) {
                Log.e("CustomWebViewManger","error in startIntent",ex);
            }
        }

    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        // super is not called, so only this client is attached and the parent's event emitter
        // setup does not run.
        final RNCWebViewClient client = new CustomWebViewClient();
        view.setWebViewClient(client);
    }

    public CustomWebViewPackage getPackage() {
        return this.reactPackage;
    }

    public void setPackage(CustomWebViewPackage mReactPackage) {
        this.reactPackage = mReactPackage;
    }

    public CustomWebViewModule getModule(){
        return this.reactPackage.getModule();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
