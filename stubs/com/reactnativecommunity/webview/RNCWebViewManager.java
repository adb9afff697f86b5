/*
 * Stand-in for react-native-webview's RNCWebViewManager (part of the React Native host, which
 * cannot run on a JVM): a view manager of WebViews with its WebView and WebViewClient classes.
 */
package com.reactnativecommunity.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class RNCWebViewManager extends ViewManager<WebView> {

    @Override
    public String getName() {
        return "RNCWebView";
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        return new RNCWebView(reactContext);
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        view.setWebViewClient(new RNCWebViewClient());
    }

    protected static class RNCWebView extends WebView {

        public RNCWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }
    }

    protected static class RNCWebViewClient extends WebViewClient {
    }
}
