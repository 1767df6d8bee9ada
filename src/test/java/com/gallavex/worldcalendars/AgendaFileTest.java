/*
 * Drives agenda files through the app's own document requests, answering each CREATE_DOCUMENT or
 * OPEN_DOCUMENT intent with a temporary file as the user's choice would. Each test opens
 * MainActivity, calls the page bridge, then answers the request; the page's reaction is read back
 * from the last script evaluated in the WebView. The tests cover a round trip, two refusals and
 * the recovery screen that appears after the renderer crashes.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AgendaFileTest {
    private static final String AGENDA = "{\"schema\":4,\"app\":\"GALLAVEX World Calendars\",\"type\":\"personal-agenda\","
            + "\"events\":[{\"id\":\"a\",\"label\":\"Dentist\",\"iso\":\"2027-01-05\",\"calendar\":\"gregorian\"},"
            + "{\"id\":\"b\",\"label\":\"Choir\",\"iso\":\"2027-01-07\",\"calendar\":\"gregorian\"}]}";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Answers the app's document request with a file, as the user picking it would. */
    private static void answer(MainActivity activity, String action, File file) {
        // The request can arrive after the bridge call returns, so this peeks until it shows up;
        // peeking leaves it queued for the get below.
        MainActivityTest.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            return next != null && action.equals(next.intent.getAction());
        });
        // This consumes the request, so the next answer waits for a new one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String saved(File file) {
        // newFile creates the file empty, so a length above zero means the app has written it.
        MainActivityTest.waitFor(() -> file.length() > 0);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException unreadable) {
            throw new AssertionError(unreadable);
        }
    }

    /** Waits until the page is signalled kind with a value holding text. */
    private static void signalled(String kind, String text) {
        MainActivityTest.waitFor(() -> {
            // Only the latest script is checked, so a signal followed by another script before a
            // poll can be missed.
            String script = shadowOf(MainActivityTest.web).getLastEvaluatedJavascript();
            return script != null && script.contains("signal(\"" + kind + "\"") && script.contains(text);
        });
    }

    @Test public void exportedAgendaImportsBack() throws Exception {
        MainActivity activity = MainActivityTest.open(MainActivity.class, null);
        File file = folder.newFile("agenda.json");
        assertTrue(MainActivityTest.page().exportAgenda(AGENDA));
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, file);
        // Two, because AGENDA holds the events a and b.
        assertEquals(2, AgendaSnapshot.parse(saved(file)).count);
        MainActivityTest.page().importAgenda();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, file);
        // Choir is the second event, so finding it in the imported signal shows that more than the
        // first event came back.
        signalled("imported", "Choir");
    }

    @Test public void otherFormatsAndOversizedFilesAreRefused() throws Exception {
        MainActivity activity = MainActivityTest.open(MainActivity.class, null);
        File other = folder.newFile("other.json");
        // The file is valid JSON, but its schema is 1 rather than 4, so the format is refused, not
        // the parse.
        Files.write(other.toPath(), "{\"schema\":1,\"events\":[]}".getBytes(StandardCharsets.UTF_8));
        MainActivityTest.page().importAgenda();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, other);
        signalled("importFailed", activity.getString(R.string.wc_invalid_document));
        File large = folder.newFile("large.json");
        // One byte over MAX_IMPORT; the test expects the general import error here, not the
        // invalid-document message.
        Files.write(large.toPath(), new byte[LocalFiles.MAX_IMPORT + 1]);
        MainActivityTest.page().importAgenda();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, large);
        signalled("importFailed", activity.getString(R.string.wc_import_error));
    }

    @Test public void recoveryScreenSavesTheAgendaCopyAndDiagnostics() throws Exception {
        MainActivity activity = MainActivityTest.open(MainActivity.class, null);
        assertTrue(MainActivityTest.page().keepAgenda(AGENDA));
        ShadowWebView renderer = shadowOf(MainActivityTest.web);
        // A crash reported this way should replace the page with the recovery screen and leave
        // RENDERER_CRASHED in the diagnostics.
        renderer.getWebViewClient().onRenderProcessGone(MainActivityTest.web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        View screen = activity.getWindow().getDecorView();
        assertNotNull(MainActivityTest.shown(screen, activity.getString(R.string.wcr_title)));
        File copy = folder.newFile("copy.json");
        MainActivityTest.shown(screen, activity.getString(R.string.wcr_backup)).performClick();
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, copy);
        // Exact equality requires the backup to be the text given to keepAgenda, unchanged.
        assertEquals(AGENDA, saved(copy));
        File report = folder.newFile("report.json");
        MainActivityTest.shown(screen, activity.getString(R.string.wcr_diagnostics)).performClick();
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, report);
        assertTrue(saved(report).contains("RENDERER_CRASHED"));
        // Polls until the native report no longer mentions RENDERER; an exception while reading it
        // counts as not yet, so waitFor keeps polling instead of failing.
        MainActivityTest.waitFor(() -> {
            try {
                return !new String(NativeDiagnostics.report(activity), StandardCharsets.UTF_8).contains("RENDERER");
            } catch (Exception unavailable) {
                return false;
            }
        });
        assertFalse(MainActivityTest.shown(screen, activity.getString(R.string.wcr_restart)) == null);
    }
}
