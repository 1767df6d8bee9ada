/*
 * Drives PdfActivity through its own view tree. Controls are found by content description or by
 * text, and progress is read from the status line, which is formatted from wc_page_range with
 * page, count and zoom. Waiting and text search come from MainActivityTest. The "history" document
 * is expected to have 28 pages and "guide" 91.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    /**
     * HostDevice.prepare runs on the application before every test, as in the other Robolectric
     * classes here.
     */
    @Before public void device() {
        HostDevice.prepare(RuntimeEnvironment.getApplication());
    }

    /**
     * Built from the same resource with the same arguments, so the expectation follows the
     * string's format; for example, at(reader, 2, 28, 125) is the text for page 2 of 28 at zoom
     * 125.
     */
    private static String at(Activity reader, int page, int count, int zoom) {
        return reader.getString(R.string.wc_page_range, page, count, zoom);
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Waits for the reader's status line to read text, and returns it. */
    private static TextView shows(Activity reader, String text) {
        // The tree is searched once while waiting and again to return the view that now exists.
        MainActivityTest.waitFor(() -> MainActivityTest.shown(decor(reader), text) != null);
        return MainActivityTest.shown(decor(reader), text);
    }

    private static ActivityController<PdfActivity> reader(String key) {
        // setup() brings the reader to resumed, and the "key" extra selects the document.
        return Robolectric.buildActivity(PdfActivity.class, new Intent().putExtra("key", key)).setup();
    }

    private static View described(View view, String description) {
        // String.valueOf turns a missing description into "null", so views without one don't
        // throw.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = described(((android.view.ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types a page number into the reader's page field and presses Go. */
    private static void type(PdfActivity reader, String number) {
        // The page field is found by its wc_page_number description; the cast fails if that view
        // is not an EditText.
        EditText page = (EditText) described(decor(reader), reader.getString(R.string.wc_page_number));
        page.setText(number);
        // Calling onEditorAction with IME_ACTION_GO stands in for pressing the keyboard's Go key.
        page.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /**
     * The page reports 28 pages for "history". Robolectric only records the started intent, so the
     * reader is built from that intent by hand.
     */
    @Test public void manualOpensFromThePageAtItsFirstPage() throws Exception {
        MainActivity main = MainActivityTest.open(MainActivity.class, null);
        assertEquals(28, new org.json.JSONObject(MainActivityTest.page().manual("history")).getInt("pages"));
        MainActivityTest.page().openManual("history", 0);
        MainActivityTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, started).setup().get();
        shows(reader, at(reader, 1, 28, 100));
    }

    /**
     * After jumping to the last page, next is disabled. A 29 is refused with the wc_valid_page
     * toast, and the status line stays at page 28.
     */
    @Test public void pagesTurnAndAnOutOfRangeNumberIsRefused() {
        PdfActivity reader = reader("history").get();
        shows(reader, at(reader, 1, 28, 100));
        described(decor(reader), reader.getString(R.string.wc_next_page)).performClick();
        shows(reader, at(reader, 2, 28, 100));
        described(decor(reader), reader.getString(R.string.wc_previous_page)).performClick();
        shows(reader, at(reader, 1, 28, 100));
        type(reader, "28");
        shows(reader, at(reader, 28, 28, 100));
        assertFalse(described(decor(reader), reader.getString(R.string.wc_next_page)).isEnabled());
        type(reader, "29");
        assertEquals(reader.getString(R.string.wc_valid_page), ShadowToast.getTextOfLatestToast());
        assertNotNull(MainActivityTest.shown(decor(reader), at(reader, 28, 28, 100)));
    }

    /**
     * The save click asks for a new document. registerOutputStream sends what the reader writes
     * for the chosen URI into memory, and receiveResult hands that URI back. The copy's SHA-256
     * must equal LocalFiles.hash for "guide". After the reader is destroyed, a fresh one resumes
     * on page 5.
     */
    @Test public void aSavedCopyMatchesTheManualAndReopeningResumes() throws Exception {
        ActivityController<PdfActivity> controller = reader("guide");
        PdfActivity reader = controller.get();
        shows(reader, at(reader, 1, 91, 100));
        type(reader, "5");
        shows(reader, at(reader, 5, 91, 100));
        MainActivityTest.shown(decor(reader), reader.getString(R.string.wc_save)).performClick();
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        Uri chosen = Uri.parse("content://documents/copy.pdf");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(reader.getContentResolver()).registerOutputStream(chosen, copy);
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK, new Intent().setData(chosen));
        MainActivityTest.waitFor(() -> reader.getString(R.string.wc_pdf_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LocalFiles.hash("guide"), UpdateBytes.hex(MessageDigest.getInstance("SHA-256").digest(copy.toByteArray())));
        controller.pause().stop().destroy();
        PdfActivity again = reader("guide").get();
        shows(again, at(again, 5, 91, 100));
    }

    /**
     * Zoom in moves 100 to 125, and switching to continuous and back to paged keeps both page and
     * zoom. The candle button is checked through the candleTheme preference in gallavex_pdf_ui_v1,
     * and contents through a close control appearing.
     */
    @Test public void zoomContinuousCandleAndContentsKeepThePage() {
        PdfActivity reader = reader("history").get();
        shows(reader, at(reader, 1, 28, 100));
        described(decor(reader), reader.getString(R.string.wc_zoom_in)).performClick();
        shows(reader, at(reader, 1, 28, 125));
        MainActivityTest.shown(decor(reader), reader.getString(R.string.wc_continuous)).performClick();
        shows(reader, at(reader, 1, 28, 125));
        described(decor(reader), reader.getString(R.string.wc_next_page)).performClick();
        shows(reader, at(reader, 2, 28, 125));
        MainActivityTest.shown(decor(reader), reader.getString(R.string.wc_candle)).performClick();
        assertEquals(true, reader.getSharedPreferences("gallavex_pdf_ui_v1", 0).getBoolean("candleTheme", false));
        MainActivityTest.shown(decor(reader), reader.getString(R.string.wc_contents)).performClick();
        assertNotNull(MainActivityTest.shown(decor(reader), reader.getString(R.string.wc_close)));
        MainActivityTest.shown(decor(reader), reader.getString(R.string.wc_paged)).performClick();
        shows(reader, at(reader, 2, 28, 125));
    }

    /** The renderer answers a file that is not a PDF with its error marker, and the session fails. */
    @Test public void theRendererRefusesWhatIsNotAPdf() throws Exception {
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.pdf");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a PDF at all".getBytes());
        }
        // inspect is refused on the test thread and on a separate thread alike. FutureTask wraps
        // the failure in ExecutionException, and its cause must be exactly IOException, not a
        // subclass.
        PdfRenderSession session = new PdfRenderSession(RuntimeEnvironment.getApplication());
        assertThrows(IOException.class, () -> session.inspect(junk));
        java.util.concurrent.FutureTask<Object> off = new java.util.concurrent.FutureTask<>(() -> session.inspect(junk));
        new Thread(off).start();
        MainActivityTest.waitFor(off::isDone);
        java.util.concurrent.ExecutionException failed = assertThrows(java.util.concurrent.ExecutionException.class, off::get);
        assertEquals(IOException.class, failed.getCause().getClass());
    }
}
