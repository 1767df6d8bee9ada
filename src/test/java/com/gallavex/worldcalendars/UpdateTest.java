/*
 * Runs update checks and installs against a local UpdateServer that offers code 2, name 1.1.0 and
 * minSdk 26. Checks start through the page bridge and are polled until a manual result appears.
 * Between checks, the test changes the server's code, minSdk, tampered flag and running state to
 * produce each outcome. Installs open UpdateInstallerActivity, press its install button and count
 * committed PackageInstaller sessions through Robolectric shadow fields.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.gallavex.stubs.UpdateServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = "a stand-in package of the next version".getBytes();
    private UpdateServer server;

    @Before public void serve() throws Exception {
        // serve and stop run around every test, so each test gets its own server.
        server = new UpdateServer(2, "1.1.0", 26, APK);
        server.trust();
    }

    @After public void stop() {
        server.stop();
    }

    private static JSONObject checked() throws Exception {
        // Starts a manual check, then polls until manualResult is non-empty. A status that cannot
        // be parsed counts as not ready, so the poll keeps waiting instead of failing. Later calls
        // depend on a new check clearing the previous result; otherwise the poll would return the
        // old one at once.
        MainActivityTest.page().updateAction("check", 0);
        MainActivityTest.waitFor(() -> {
            try {
                return !new JSONObject(MainActivityTest.page().updateStatus()).getString("manualResult").isEmpty();
            } catch (Exception unreadable) {
                return false;
            }
        });
        return new JSONObject(MainActivityTest.page().updateStatus());
    }

    @Test public void manualChecksReportWhatTheServerOffers() throws Exception {
        MainActivity activity = MainActivityTest.open(MainActivity.class, null);
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        // Every registered network callback is told the active network is available before any
        // check runs.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }
        JSONObject offer = checked();
        assertEquals("available", offer.getString("manualResult"));
        assertEquals(2, offer.getInt("offerCode"));
        // Postponing offer code 2 clears the offer, so offerCode then reads 0.
        MainActivityTest.page().updateAction("postpone", 2);
        assertEquals(0, new JSONObject(MainActivityTest.page().updateStatus()).getInt("offerCode"));
        // Each server change produces one result. A lower code gives current, and a higher code
        // with an unmet minSdk gives incompatible. A stopped server gives failed.
        server.code = 1;
        assertEquals("current", checked().getString("manualResult"));
        server.code = 3;
        server.minSdk = 99;
        assertEquals("incompatible", checked().getString("manualResult"));
        server.stop();
        assertEquals("failed", checked().getString("manualResult"));
    }

    private UpdateInstallerActivity install() {
        // Allows package installs, opens the installer for code 2 and name 1.1.0, and clicks the
        // button found by its install label.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateInstallerActivity installer = Robolectric.buildActivity(UpdateInstallerActivity.class, new Intent()
                .putExtra("code", 2).putExtra("name", "1.1.0")).setup().get();
        // The package manager makes its installer on first use, unlocked: made here, the test and
        // the download thread share one.
        installer.getPackageManager().getPackageInstaller();
        MainActivityTest.shown(installer.getWindow().getDecorView(), installer.getString(R.string.wcu_install)).performClick();
        return installer;
    }

    /** How many PackageInstaller sessions were committed. */
    private static long committed(UpdateInstallerActivity installer) {
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(
                shadowOf(installer.getPackageManager().getPackageInstaller()), "sessions");
        // A session counts as committed when its shadow holds a status receiver. Both field names
        // are Robolectric internals, read by reflection.
        return sessions.values().stream()
                .filter(session -> ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver") != null).count();
    }

    @Test public void installerVerifiesAndCommitsThePackage() {
        UpdateInstallerActivity installer = install();
        // The commit happens on the download thread, so the test polls until exactly one session
        // is committed.
        MainActivityTest.waitFor(() -> committed(installer) == 1);
    }

    @Test public void packageDifferentFromItsMetadataIsRefused() {
        // With tampered set, the served package no longer matches its metadata. The installer must
        // show the failure and retry labels and commit nothing.
        server.tampered = true;
        UpdateInstallerActivity installer = install();
        MainActivityTest.waitFor(() -> MainActivityTest.shown(installer.getWindow().getDecorView(),
                installer.getString(R.string.wcu_failed)) != null);
        assertNotNull(MainActivityTest.shown(installer.getWindow().getDecorView(), installer.getString(R.string.wcu_retry)));
        assertEquals(0, committed(installer));
    }
}
