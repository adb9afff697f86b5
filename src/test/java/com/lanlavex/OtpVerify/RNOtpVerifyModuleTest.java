/*
 * Robolectric tests of the OTP native module as the container activity hosts it. The first test
 * follows an OtpBroadcastReceiver through the activity's lifecycle: it is registered once on
 * resume, turns SMS Retriever broadcasts into JS events, and is removed on pause and destroy, even
 * after explicit registerReceiver calls. Other tests check that a context that is not active gets
 * no events, that getHash resolves one 11-character hash for each package signature, and that
 * getOtp rejects with an ApiException in this environment.
 */
package com.lanlavex.OtpVerify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dalnolix.android.JsSide;
import com.dalnolix.android.MECContainerActivity;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RNOtpVerifyModuleTest {
    /**
     * Event name given to JsSide.emitted to select the OTP events that the module sent to JS.
     */
    private static final String EVENT = "com.lanlavex.otpVerify:otpReceived";

    /**
     * Builds an intent shaped like the SMS Retriever's result broadcast, with the status under
     * EXTRA_STATUS and the text under EXTRA_SMS_MESSAGE; the message may be null, as in the
     * timeout case.
     */
    private static Intent smsRetrieved(int statusCode, String message) {
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras);
    }

    /**
     * Counts registrations, not classes, as Robolectric's application shadow records them, so
     * registering the same receiver twice would show here as 2.
     */
    private static long otpReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof OtpBroadcastReceiver).count();
    }

    @Test
    public void smsRetrievedBroadcastReachesJsWhileTheReceiverIsRegistered() {
        // setup() runs create, start and resume, so the module's resume handling has registered
        // the receiver before the first count.
        ActivityController<MECContainerActivity> controller = Robolectric.buildActivity(MECContainerActivity.class).setup();
        ReactContext js = controller.get().getReactInstanceManager().getCurrentReactContext();
        assertEquals(1, otpReceivers());

        // Sent with the SMS Retriever's send permission, so only a receiver registered with that
        // permission gets it; a successful message is expected to reach JS unchanged.
        controller.get().sendBroadcast(smsRetrieved(CommonStatusCodes.SUCCESS, "<#> Your code is 123456 FA+9qCX9VSu"), SmsRetriever.SEND_PERMISSION);
        // A TIMEOUT status with no message is expected to be emitted as the fixed text "Timeout
        // Error." rather than as null.
        controller.get().sendBroadcast(smsRetrieved(CommonStatusCodes.TIMEOUT, null), SmsRetriever.SEND_PERMISSION);
        // Delivery is asynchronous, so the test waits for both events before comparing them in
        // order.
        JsSide.idleUntil(() -> JsSide.emitted(js, EVENT).size() == 2);
        assertEquals(List.of("<#> Your code is 123456 FA+9qCX9VSu", "Timeout Error."), JsSide.emitted(js, EVENT));

        // Pausing alone must unregister the receiver, not only destroying.
        controller.pause();
        assertEquals(0, otpReceivers());
        // Calling registerReceiver twice while paused must still leave one registration, so
        // repeated calls do not stack receivers.
        js.getNativeModule(RNOtpVerifyModule.class).registerReceiver();
        js.getNativeModule(RNOtpVerifyModule.class).registerReceiver();
        assertEquals(1, otpReceivers());
        // Destroy must also remove the registration made by the explicit calls above.
        controller.destroy();
        assertEquals(0, otpReceivers());
    }

    @Test
    public void nothingIsEmittedWhileJsIsNotActive() {
        Application app = RuntimeEnvironment.getApplication();
        // A context built directly is never set active, so hasActiveCatalystInstance() is false
        // for it in the stub host.
        ReactApplicationContext inactive = new ReactApplicationContext(app);
        // onReceive is called directly, with no broadcast, to reach the receiver's check on the
        // context.
        new OtpBroadcastReceiver(inactive).onReceive(app, smsRetrieved(CommonStatusCodes.SUCCESS, "<#> 123456"));
        assertTrue(inactive.getJSCalls().isEmpty());
    }

    @Test
    public void getHashResolvesOneElevenCharacterHashPerSignature() throws Exception {
        MECContainerActivity activity = JsSide.launch(null);
        RNOtpVerifyModule otp = activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(RNOtpVerifyModule.class);
        List<Object> answers = new ArrayList<>();
        // Resolve turns the WritableArray into a plain list and reject adds the throwable, so
        // answers gets one entry per call whichever way it settles.
        otp.getHash(new PromiseImpl(args -> answers.add(((WritableArray) args[0]).toArrayList()), args -> answers.add(args[0])));

        // Before this point Robolectric's package info has no signatures, so the first getHash is
        // expected to resolve an empty list.
        Signature signature = new Signature("308201a53082010ea003020102");
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Replaces the package's signatures with this single one, which the second getHash must
        // read.
        info.signatures = new Signature[]{signature};
        otp.getHash(new PromiseImpl(args -> answers.add(((WritableArray) args[0]).toArrayList()), args -> answers.add(args[0])));

        // Expected hash: SHA-256 over the package name, a space and the signature's hex string as
        // UTF-8; the first 9 bytes (72 bits) encode to exactly 12 Base64 characters, of which the
        // first 11 are kept.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("com.dalnolix.android " + signature.toCharsString()).getBytes(StandardCharsets.UTF_8));
        String expected = Base64.getEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, 9)).substring(0, 11);
        // One answer per call, in order: no hashes with no signatures, then one hash for the one
        // signature.
        assertEquals(List.of(List.of(), List.of(expected)), answers);
    }

    @Test
    public void getOtpRejectsWithoutPlayServices() {
        MECContainerActivity activity = JsSide.launch(null);
        RNOtpVerifyModule otp = activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(RNOtpVerifyModule.class);
        List<Object> answers = new ArrayList<>();
        otp.getOtp(new PromiseImpl(args -> answers.add(args[0]), args -> answers.add(args[0])));
        // getOtp settles asynchronously, so the test waits for the first answer before checking
        // its type.
        assertTrue(JsSide.idleUntil(() -> !answers.isEmpty()));
        assertTrue(answers.get(0) instanceof ApiException);
    }
}
