package com.lanlavex.OtpVerify;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the app hashes that the SMS Retriever API expects at the end of a message: one per
 * signing certificate of the app.
 */
public class AppSignatureHelper extends ContextWrapper {
  private static final String TAG = AppSignatureHelper.class.getSimpleName();
  private static final String HASH_TYPE = "SHA-256";
  private static final int NUM_HASHED_BYTES = 9;
  private static final int NUM_BASE64_CHAR = 11;

  public AppSignatureHelper(Context context) {
    super(context);
  }

  /**
   * Empty when the package has no signature or cannot be found.
   */
  public ArrayList<String> getAppSignatures() {
    ArrayList<String> appCodes = new ArrayList<>();
    try {
      String packageName = getPackageName();
      Signature[] signatures = getPackageManager()
          .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
      if (signatures != null) {
        for (Signature signature : signatures) {
          String hash = hash(packageName, signature.toCharsString());
          if (hash != null) {
            appCodes.add(hash);
          }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Unable to find package to obtain hash.", e);
    }
    return appCodes;
  }

  /**
   * SHA-256 of "packageName signature", its first 9 bytes in Base64 without padding: 11
   * characters.
   */
  private static String hash(String packageName, String signature) {
    String appInfo = packageName + " " + signature;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
      messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
      byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);
      String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
      return base64Hash.substring(0, NUM_BASE64_CHAR);
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "hash:NoSuchAlgorithm", e);
    }
    return null;
  }
}
