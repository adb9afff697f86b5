package com.dalnolix.android.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Opens the picker for a web page's file input and hands the picked files back to the page when
 * the activity result arrives.
 */
public class CustomWebViewModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final int PICKER_REQUEST_CODE = 1;
    private CustomWebViewPackage aPackage;
    private ValueCallback<Uri[]> filePathCallback;

    public CustomWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "CustomWebViewModule";
    }

    public void setPackage(CustomWebViewPackage aPackage) {
        this.aPackage = aPackage;
    }

    /**
     * Returns false, leaving the page's callback unused, when there is no activity to start the
     * picker from.
     */
    public boolean startPhotoPickerIntent(ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }
        this.filePathCallback = filePathCallback;
        activity.startActivityForResult(fileChooserParams.createIntent(), PICKER_REQUEST_CODE);
        return true;
    }

    /**
     * The page gets the picked Uri or Uris, or null when the picker was cancelled.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICKER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }
}
