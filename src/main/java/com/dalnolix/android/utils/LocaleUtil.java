/*
 * Reads the device's default language code and, on API 24 and above, the full default locale list.
 */
package com.dalnolix.android.utils;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleUtil {

  public static String getPrimaryLanguage() {
    return Locale.getDefault().getLanguage();
  }

  public static LocaleList getSecondLanguages() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return LocaleList.getDefault();
    }
    // Null below API 24, where LocaleList does not exist.
    return null;
  }

}
