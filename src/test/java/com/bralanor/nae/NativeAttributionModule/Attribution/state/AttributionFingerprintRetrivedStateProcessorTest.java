/*
 * Robolectric tests of the install step's processor. install hands it a Bundle with the server
 * URL, a fingerprint type, a fingerprint and install_flag 0, and records each callback as text.
 * The first test checks that an unusable reply ends in a failed completion and then the
 * unavailable state. The second builds APKs in the public Downloads folder and checks that a
 * directory-fingerprint install moves to the AppsFlyer wait and rewrites only the matching APK.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import com.bralanor.nae.NativeAttributionModule.Network.NetworkUtils;
import com.dalnolix.android.JsSide;
import com.google.gson.JsonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import nae.AttributionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionFingerprintRetrivedStateProcessorTest {

    /** Runs the install step against the server and returns what it told the state machine. */
    private static List<String> install(AttributionServer server, String fingerprintType, String fingerprint) {
        // A copy-on-write list, so the polling loop can read it while callbacks may be adding to
        // it.
        List<String> told = new CopyOnWriteArrayList<>();
        Bundle data = new Bundle();
        data.putString("url", server.url());
        data.putString("fingerprint_type", fingerprintType);
        data.putString("fingerprint", fingerprint);
        data.putInt("install_flag", 0);
        new AttributionFingerprintRetrivedStateProcessor().process(RuntimeEnvironment.getApplication(), data,
                new IAttributionStateProcessor.Callback() {
                    @Override
                    public void onFingerprintAvailable(String fingerprint, Bundle data) {
                    }

                    @Override
                    public void onAttributionComplete(boolean isSuccess) {
                        told.add("complete " + isSuccess);
                    }

                    @Override
                    public void onMovedToState(AttributionState state, Bundle data) {
                        told.add(state.name());
                    }
                });
        // A failure reports "complete false" before its state, so the wait stops only when the
        // last entry is a state. Its result is ignored, so a timeout simply returns what was seen.
        JsSide.idleUntil(() -> told.size() >= 1 && !told.get(told.size() - 1).startsWith("complete"));
        return told;
    }

    @Test
    public void repliesWithoutADataObjectFailTheInstallStep() throws Exception {
        try (AttributionServer server = new AttributionServer()) {
            // A 201 reply counts as no data: NetworkUtils.getData also returns null for it.
            server.setStatus(201);
            assertEquals(List.of("complete false", "STATE_ATTRIBUTION_UNAVAILABLE"), install(server, "TYPE_WORD_OF_MOUTH", ""));
            assertNull(NetworkUtils.getInstance().getData(new URL(server.url())));

            server.setStatus(200);
            // A 200 reply whose data is JSON null fails in the same way.
            server.setData(JsonNull.INSTANCE);
            assertEquals(List.of("complete false", "STATE_ATTRIBUTION_UNAVAILABLE"), install(server, "TYPE_WORD_OF_MOUTH", ""));
        }
    }

    private static List<String> entries(File apk) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
            return names;
        }
    }

    /** An APK of this app (the resources that aapt built) with the given extra entries. */
    private static File apk(File dir, String name, String... extra) throws Exception {
        // Robolectric's test_config.properties gives, under android_resource_apk, the path of the
        // resource APK built for the tests.
        Properties config = new Properties();
        config.load(AttributionFingerprintRetrivedStateProcessorTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        File apk = new File(dir, name);
        try (ZipFile resources = new ZipFile(config.getProperty("android_resource_apk"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipEntry entry : Collections.list(resources.entries())) {
                // Each entry is written under a new ZipEntry that holds only its name, so this
                // stream compresses it again with its own defaults.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(resources.getInputStream(entry).readAllBytes());
            }
            for (String entry : extra) {
                out.putNextEntry(new ZipEntry(entry));
                // Each extra entry holds a single byte; the test checks only entry names.
                out.write(1);
            }
        }
        return apk;
    }

    @Test
    public void freshDirectoryInstallMarksTheApkAndLeavesOneItCannotCopyWhole() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // This file name carries the fingerprint fp42 and has one entry under rc-fp42-0. base.apk
        // has two entries there.
        apk(downloads, "RummyCircle_fp42.apk", "assets/rc-fp42-0/a");
        File twoEntries = apk(downloads, "base.apk", "assets/rc-fp42-0/a", "assets/rc-fp42-0/b");
        List<String> before = entries(twoEntries);
        try (AttributionServer server = new AttributionServer()) {
            // With TYPE_DIRECTORY_FINGERPRINT the step goes straight to the wait state and reports
            // no completion.
            assertEquals(List.of("STATE_WAITING_FOR_APPSFLYER_ATTRIBUTION"), install(server, "TYPE_DIRECTORY_FINGERPRINT", "fp42"));
        }

        // The rewrite may finish after the callback, so the test waits for the renamed file. In
        // that file the folder has become rc-fp42-1 and the old entry is gone.
        File renamed = new File(downloads, "RummyCircle0.apk");
        assertTrue(JsSide.idleUntil(renamed::exists));
        assertTrue(entries(renamed).contains("assets/rc-fp42-1/"));
        assertFalse(entries(renamed).contains("assets/rc-fp42-0/a"));
        // The APK with two entries in the folder keeps exactly the entries it had before.
        assertEquals(before, entries(twoEntries));
    }
}
