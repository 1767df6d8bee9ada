/*
 * Drives the app's main activity under Robolectric and checks what reaches the page, the widget
 * store, the reminder alarms and the browser. The static helpers here are shared by the other test
 * classes. open starts an activity and keeps the looper running until a WebView has loaded a URL,
 * and it records that view in web. page then reads the bridge object from that view, so it must be
 * called after open. waitFor is the common polling loop, and shown finds a text view by its exact
 * text.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by every open call and read by page, so it always refers to the WebView of the most
     * recently opened activity, across all test classes.
     */
    static WebView web;

    /** Starts the activity and lets it run, drawing frames, until its page is requested. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume before polling begins.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // One offscreen 100 by 100 canvas is reused for every poll, so each round draws the whole
        // view tree into it.
        Canvas frame = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            activity.getWindow().getDecorView().draw(frame);
            web = find(activity.getWindow().getDecorView());
            // The tree is searched again on every round, because the WebView may not exist on the
            // first passes; both a view and a loaded URL are needed.
            return web != null && shadowOf(web).getLastLoadedUrl() != null;
        });
        return activity;
    }

    static MainActivity.PageInterface page() {
        // Returns the object registered under MainActivity.INTERFACE on the current web view; the
        // cast fails if another type is registered there.
        return (MainActivity.PageInterface) shadowOf(web).getJavascriptInterface(MainActivity.INTERFACE);
    }

    /** Runs the main looper until the condition holds, for up to a minute of real time. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is one minute ahead in nanoseconds. The loop compares the difference with
        // zero rather than the two values, which keeps it correct if nanoTime wraps.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() - deadline < 0) {
            try {
                // Sleeping in real time lets background threads progress, and each round then
                // advances the main looper by 50 ms of simulated time.
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(stop);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more after the loop, so a deadline exit fails with "timed
        // out"; conditions must tolerate being evaluated several times.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The view whose text is exactly text, or null. */
    static android.widget.TextView shown(View view, String text) {
        // contentEquals compares by characters, so styled text still matches. The search is
        // depth-first and returns the first match in child order.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return (android.widget.TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same depth-first search as shown, returning the first WebView found.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A main-frame GET with a gesture and no headers, built so the web client's callbacks can be
     * called directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The event is two days ahead, so 10:15 with a 30-minute lead lies in the future at any hour
     * the test runs. Both results are awaited rather than asserted at once, so neither is expected
     * to be ready when the bridge calls return.
     */
    @Test public void handedAgendaReachesTheWidgetAndArmsItsReminder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = open(MainActivity.class, null);
        assertEquals(WebRoutePolicy.START, shadowOf(web).getLastLoadedUrl());
        LocalDate day = LocalDate.now().plusDays(2);
        page().publishWidget("{\"schema\":1,\"events\":[{\"key\":\"e1\",\"title\":\"Dentist\",\"time\":\"10:15\","
                + "\"color\":\"teal\",\"iso\":\"" + day + "\"}]}", false);
        page().replaceReminders("[{\"id\":\"e1\",\"title\":\"Dentist\",\"time\":\"10:15\",\"minutes\":30,"
                + "\"dates\":[\"" + day + "\"],\"alertMode\":\"notification\",\"displayTime\":\"10:15\",\"color\":\"teal\"}]");
        AlarmManager alarms = activity.getApplicationContext().getSystemService(AlarmManager.class);
        waitFor(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        waitFor(() -> {
            try {
                // An unreadable month counts as not yet written, and polling goes on.
                return WidgetAgenda.month(activity, YearMonth.from(day)).containsKey(day);
            } catch (java.io.IOException unreadable) {
                return false;
            }
        });
        assertEquals(1, ReminderStore.read(activity).size());
    }

    /**
     * The widget's intent opens WidgetDayActivity. The first target() read returns the day with
     * add set, and the second returns an empty string, so a target is handed out only once.
     */
    @Test public void widgetDayBecomesThePopupsTarget() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String day = LocalDate.now().plusDays(1).toString();
        Intent intent = new Intent(pkg + ".WIDGET_ADD").setClassName(pkg, pkg + ".WidgetEntry")
                .setData(Uri.parse("worldcalendars-widget://add/" + day)).putExtra("world.widget.day", day);
        open(WidgetDayActivity.class, intent);
        assertTrue(page().quickWindow());
        JSONObject target = new JSONObject(page().target());
        assertEquals(day, target.getString("day"));
        assertTrue(target.getBoolean("add"));
        assertEquals("", page().target());
    }

    /**
     * onNewIntent is called directly on a running activity. The same Intent object is mutated
     * between calls, so the third call still carries the MainActivity component set by the second.
     */
    @Test public void reminderEntryBecomesTheTarget() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String day = LocalDate.now().toString();
        Intent intent = new Intent(AgendaReminders.OPEN).setClassName(pkg, pkg + ".ReminderEntry")
                .setData(Uri.parse("worldcalendars://event/" + day + "/e1"));
        MainActivity activity = open(MainActivity.class, null);
        activity.onNewIntent(intent);
        assertEquals("{\"day\":\"" + day + "\",\"id\":\"e1\"}", page().target());
        // Addressed to the activity itself, an event link still arrives; a test reminder's does not.
        activity.onNewIntent(intent.setClass(activity, MainActivity.class)
                .setData(Uri.parse("worldcalendars://event/" + day + "/e2")));
        assertEquals("{\"day\":\"" + day + "\",\"id\":\"e2\"}", page().target());
        activity.onNewIntent(intent.setData(Uri.parse("worldcalendars://test-reminder/" + day)));
        assertEquals("", page().target());
    }

    /**
     * In-app asset URLs are served, a checksum file under the same base and any outside host get
     * 403. An https link outside opens ACTION_VIEW, while an http link is still overridden but
     * starts nothing.
     */
    @Test public void servesOnlyTheInventoryAndSendsOutsideLinksToTheBrowser() throws Exception {
        MainActivity activity = open(MainActivity.class, null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String base = "https://appassets.androidplatform.net/assets/www/";
        assertNotNull(client.shouldInterceptRequest(web, request(base + "assets/world-calendars.js")).getData());
        assertEquals("text/html", client.shouldInterceptRequest(web, request(base + "index.html")).getMimeType());
        assertEquals(403, client.shouldInterceptRequest(web, request(base + "installed-sha256.txt")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web, request("https://example.org/x.js")).getStatusCode());
        assertFalse(client.shouldOverrideUrlLoading(web, request(base + "index.html")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/help")));
        // getNextStartedActivity consumes the recorded intent, so the later null check concerns
        // only the http link.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.org/")));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
