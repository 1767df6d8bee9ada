/*
 * Runs the calendar page in a WebView, serves it only as an installed-inventory check allows, and
 * joins the page to Android features through one JavaScript interface. onCreate builds the views
 * and the reminder, update and phone-calendar helpers, then checks the inventory on a single
 * background thread and posts the resulting route policy to the UI thread, where either the page
 * loads or the recovery panel appears. The page calls in through PageInterface, and Java calls out
 * through signal with a named event that the page answers by asking back. Saves and imports go
 * through the system document picker, with pending data held in fields until onActivityResult. A
 * missing inventory, a failed main-frame load or a lost renderer all lead to the recovery panel.
 */
package com.gallavex.worldcalendars;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calendar: a WebView showing the bundled page, served only as the installed inventory
 * allows, joined to the Java side through one JavaScript interface.
 */
public class MainActivity extends LocalizedActivity {
    /**
     * The name under which PageInterface is visible to the page's JavaScript.
     */
    static final String INTERFACE = "WorldCalendarsAndroid";
    /**
     * Request codes that let onActivityResult tell a save-location result apart from an import
     * result.
     */
    private static final int SAVE_FILE = 310;
    private static final int OPEN_FILE = 311;
    /**
     * Recovery offers a restart only while the stored restart count is below this, so after three
     * restarts without a finished page load the option is withheld; onPageFinished clears the
     * count.
     */
    private static final int RESTART_LIMIT = 3;
    private final HomeWidgetBridge widget = new HomeWidgetBridge();
    /**
     * One background thread runs the inventory check and every file transfer in submission order;
     * onDestroy shuts it down.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView web;
    private WebRoutePolicy policy;
    private CalendarSplash splash;
    /**
     * loadPage needs both: startRequested is set when the splash finishes, or at once when there
     * is no splash; pageRequested makes the start URL load only once and also lets signal reach
     * the page.
     */
    private boolean startRequested;
    private boolean pageRequested;
    /**
     * True between onResume and onPause; alarmCover presents an alarm only while it holds.
     */
    private boolean resumed;
    /**
     * Volatile because receive sets it on the UI thread while target reads and clears it from the
     * thread that runs interface calls.
     */
    private volatile String reminderTarget;
    private ReminderActions reminders;
    private NativeRecoveryPanel recovery;
    private UpdateChecks updates;
    private PhoneCalendarBridge phone;
    /**
     * Passes default-network availability and loss on to the update checker; the callback is
     * registered in onCreate and unregistered in onDestroy.
     */
    private final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network available) {
            if (updates != null) updates.onAvailable();
        }

        @Override public void onLost(Network lost) {
            if (updates != null) updates.onUnavailable();
        }
    };
    /**
     * The bytes and follow-up for the save that waits on the document picker; onActivityResult
     * takes and clears both, so a second save started before the first returns replaces them.
     */
    private byte[] pendingSave;
    private Runnable afterSave;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app language is set up before notification channels are renamed to follow it.
        AppLanguage.initialize(this);
        NotificationChannelLanguage.refresh(this);
        root = new FrameLayout(this);
        setContentView(root);
        LocalFiles.insets(root);
        FrameLayout calendar = calendarFrame();
        root.addView(calendar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A reminder-state change only tells the page; the page asks back for the details.
        reminders = new ReminderActions(this, () -> signal("notifications", null));
        // An update-state change tells the page and, when the recovery panel is showing, refreshes
        // the panel's status too.
        updates = new UpdateChecks(this, () -> {
            signal("updates", null);
            if (recovery != null) recovery.update(updates.status());
        });
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
        // The bridge asks for the agenda's projection; true is the user's Update now, which may
        // remove events, so the page sends it as not initial.
        phone = new PhoneCalendarBridge(this, () -> signal("phoneCalendar", null),
                force -> signal("phoneProjection", force), savedInstanceState);
        // The widget bridge's saved state comes back only on recreation; a fresh start has none.
        if (savedInstanceState != null) widget.restore(savedInstanceState);
        // The launching intent is read before the page exists, so its destination waits in a field
        // until the page calls target.
        receive(getIntent());
        web = renderer();
        calendar.addView(web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The splash appears only on a fresh start outside the quick window; otherwise start
        // counts as requested at once and loading waits only for the inventory.
        if (savedInstanceState == null && !isQuickWindow()) {
            // The splash calls startCalendar when it is done and clears its own field when it
            // closes.
            splash = new CalendarSplash(this, this::startCalendar, () -> splash = null);
            root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            startRequested = true;
        }
        Context app = getApplicationContext();
        // Any exception while verifying or reading the inventory leaves checked null, which is
        // recorded and leads to the recovery panel instead of the page.
        work.execute(() -> {
            LocalFiles.pruneObsoletePdfCache(app);
            WebRoutePolicy checked = null;
            try {
                LocalFiles.verifyInventory(app);
                try (InputStream inventory = getAssets().open("www/installed-sha256.txt")) {
                    checked = WebRoutePolicy.fromInventory(inventory);
                }
            } catch (Exception failed) {
                NativeDiagnostics.record(app, NativeDiagnostics.Code.INVENTORY_UNAVAILABLE);
            }
            // A final copy for the lambda, since checked is reassigned inside the try.
            WebRoutePolicy verified = checked;
            ui.post(() -> {
                // The policy is set on the UI thread before loadPage reads it, whichever of splash
                // and inventory finishes first.
                policy = verified;
                if (verified == null) showRecovery();
                else loadPage();
            });
        });
    }

    /** The frame that holds the renderer; the day popup gives its own card. */
    protected FrameLayout calendarFrame() {
        // The full app uses a bare frame; subclasses may return one with their own card.
        return new FrameLayout(this);
    }

    /** Shows the renderer once the page has drawn; the full app shows it at once. */
    protected void revealPopup(WebView renderer) {
    }

    protected boolean isQuickWindow() {
        return false;
    }

    boolean isCurrentRenderer(WebView renderer) {
        // Identity check: after a renderer is lost or the activity destroyed, web is null, so a
        // stale renderer never counts as current.
        return renderer != null && renderer == web;
    }

    private WebView renderer() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content URL access off, the page cannot read file: or content: URLs
        // directly.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // In the quick window the renderer stays hidden until revealPopup shows it.
        if (isQuickWindow()) view.setVisibility(View.INVISIBLE);
        view.setWebViewClient(new PageClient());
        view.addJavascriptInterface(new PageInterface(), INTERFACE);
        return view;
    }

    private void startCalendar() {
        startRequested = true;
        loadPage();
    }

    /** Loads the page once the splash says start and the inventory has been checked. */
    private void loadPage() {
        // Either order of events works: if the splash finishes first, policy is still null and
        // this returns; the inventory post then sets policy and calls again, and the page loads
        // once.
        if (!startRequested || pageRequested || policy == null || web == null) return;
        pageRequested = true;
        web.loadUrl(WebRoutePolicy.START);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest launch.
        setIntent(intent);
        receive(intent);
        // The page answers the target signal by calling target, which hands back the stored
        // destination.
        signal("target", null);
    }

    /** Remembers where a reminder, a stopped alarm or the widget asks the page to go. */
    private void receive(Intent intent) {
        // When the widget bridge accepts the intent, reminder routing is not consulted.
        if (widget.accept(this, intent)) return;
        String target = AgendaReminders.routeFrom(this, intent);
        // A null route leaves any earlier pending destination in place.
        if (target != null) reminderTarget = target;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == AgendaReminders.REQUEST_NOTIFICATIONS) reminders.permissionResult(results);
        if (request == PhoneCalendarBridge.REQUEST) phone.permissionResult(results);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A picked alarm tone that applies tells the page to re-read its alarm settings.
        if (request == AlarmTonePreference.PICK && result == RESULT_OK
                && AlarmTonePreference.applyResult(this, data)) signal("alarmSettings", null);
        // Null for a cancelled picker or a result without data.
        Uri document = result == RESULT_OK && data != null ? data.getData() : null;
        if (request == SAVE_FILE) {
            // The pending save is taken and cleared before the cancel check, so a cancelled save
            // leaves nothing behind.
            byte[] bytes = pendingSave;
            Runnable after = afterSave;
            pendingSave = null;
            afterSave = null;
            if (document == null || bytes == null) {
                toast(R.string.wc_file_cancelled);
                return;
            }
            // Mode wt truncates the destination, so an existing longer file keeps no trailing old
            // bytes.
            transfer(() -> {
                BoundedProviderTransfer.run(ticket -> {
                    try (OutputStream out = getContentResolver().openOutputStream(document, "wt")) {
                        if (out == null) throw new IOException("No destination");
                        out.write(bytes);
                    }
                    return null;
                }, () -> { }, BoundedProviderTransfer.TIMEOUT_MS);
                // The success toast and the follow-up run on the UI thread; the diagnostics export
                // uses the follow-up to clear its records only after a save succeeded.
                ui.post(() -> {
                    toast(R.string.wc_file_saved);
                    if (after != null) after.run();
                });
            }, R.string.wc_file_error, null);
        } else if (request == OPEN_FILE) {
            if (document == null) {
                signal("importFailed", AppLanguage.string(this, R.string.wc_file_cancelled));
                return;
            }
            // The file is read on the worker thread with a size bound, so an oversized or slow
            // provider ends in the failure path.
            transfer(() -> {
                byte[] bytes = BoundedProviderTransfer.run(ticket -> {
                    try (InputStream in = getContentResolver().openInputStream(document)) {
                        if (in == null) throw new IOException("No source");
                        return LocalFiles.readBounded(in, LocalFiles.MAX_IMPORT);
                    }
                }, () -> { }, BoundedProviderTransfer.TIMEOUT_MS);
                String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                try {
                    // Parsing only validates; the page receives the original text unchanged.
                    AgendaSnapshot.parse(text);
                } catch (IOException | JSONException invalid) {
                    signal("importFailed", AppLanguage.string(this, R.string.wc_invalid_document));
                    return;
                }
                // signal posts to the UI thread itself, so calling it from the worker is fine.
                signal("imported", text);
            }, R.string.wc_import_error, "importFailed");
        }
    }

    /** Runs a file transfer off the UI thread; a failure shows its message or tells the page. */
    private void transfer(Work job, int failure, String failedSignal) {
        // The failure message is looked up on the worker thread; imports report to the page
        // through the given signal, saves show a toast.
        work.execute(() -> {
            try {
                job.run();
            } catch (Exception failed) {
                String message = AppLanguage.string(this, failure);
                if (failedSignal != null) signal(failedSignal, message);
                else ui.post(() -> toast(failure));
            }
        });
    }

    /**
     * Lets transfer jobs throw checked exceptions, which transfer turns into the failure message.
     */
    private interface Work {
        void run() throws Exception;
    }

    private void toast(int message) {
        Toast.makeText(this, AppLanguage.string(this, message), Toast.LENGTH_LONG).show();
    }

    /** Asks where to save, then writes the bytes there. */
    private void saveDocument(String name, String type, byte[] bytes, Runnable after) {
        // Set before launching the picker because the result arrives later in onActivityResult.
        pendingSave = bytes;
        afterSave = after;
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                    .putExtra(Intent.EXTRA_TITLE, name), SAVE_FILE);
        } catch (ActivityNotFoundException none) {
            // Without a picker there will be no result, so the pending save is dropped here.
            pendingSave = null;
            afterSave = null;
            toast(R.string.wc_no_document_provider);
        }
    }

    /** The latest agenda the page handed over, kept in app storage under its digest. */
    private File backups() {
        return new File(getFilesDir(), "agenda-backups");
    }

    private File latestBackup() {
        // Only names shaped like a 64-digit lowercase hex digest with .json count; keepAgenda
        // deletes every other file after each write, so the folder normally holds just one.
        File[] kept = backups().listFiles((folder, name) -> name.matches("[0-9a-f]{64}\\.json"));
        return kept == null || kept.length == 0 ? null : kept[0];
    }

    /** The recovery screen, when the page cannot load or its renderer is gone. */
    private void showRecovery() {
        // Shown at most once per activity, and not while finishing.
        if (recovery != null || isFinishing()) return;
        // Cuts the splash short so the panel is not left waiting behind it.
        if (splash != null) splash.openImmediately();
        SharedPreferences restarts = getSharedPreferences("wc-recovery", MODE_PRIVATE);
        // The count is read once here; the restart action stores one more than it and recreates
        // the activity.
        int tried = restarts.getInt("restarts", 0);
        recovery = new NativeRecoveryPanel(this, tried < RESTART_LIMIT,
                () -> {
                    NativeDiagnostics.record(this, NativeDiagnostics.Code.RECOVERY_RETRY);
                    restarts.edit().putInt("restarts", tried + 1).apply();
                    recreate();
                },
                () -> {
                    // Asks the update checker to check now as part of recovery.
                    updates.recoveryAvailable();
                    updates.checkNow();
                },
                updates::openIntegratedUpdate,
                () -> {
                    // Reads the kept agenda backup and offers it through the same save flow as the
                    // page's Export.
                    File latest = latestBackup();
                    if (latest == null) {
                        toast(R.string.wcr_no_backup);
                        return;
                    }
                    try {
                        saveDocument("world-calendars-agenda.json", "application/json",
                                java.nio.file.Files.readAllBytes(latest.toPath()), null);
                    } catch (IOException unreadable) {
                        toast(R.string.wcr_export_error);
                    }
                },
                () -> {
                    try {
                        // The diagnostics report is cleared only in the save's follow-up, that is,
                        // after it was written.
                        saveDocument("world-calendars-diagnostics.json", "application/json",
                                NativeDiagnostics.report(this), () -> NativeDiagnostics.clear(this));
                    } catch (Exception unavailable) {
                        toast(R.string.wcr_export_error);
                    }
                },
                () -> {
                    try {
                        // Opens the public site in a browser; without one the user gets a toast.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateFeed.SITE))
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException none) {
                        toast(R.string.wc_no_browser);
                    }
                },
                this::finishAndRemoveTask);
        root.addView(recovery, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Shows the current update status as soon as the panel is added.
        recovery.update(updates.status());
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The widget bridge and phone bridge keep their state across recreation through this
        // bundle.
        widget.save(out);
        phone.saveState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        phone.resume();
        // The alarm service calls alarmCover on changes while resumed, and it runs once now for
        // anything already ringing.
        AgendaAlarmService.observe(alarmCover);
        alarmCover.run();
    }

    @Override protected void onPause() {
        resumed = false;
        phone.pause();
        // Observation ends with the resumed state, so alarmCover stops presenting while paused.
        AgendaAlarmService.unobserve(alarmCover);
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Regaining focus, for example after a dialog or the shade closes, checks the alarm again.
        if (focused) alarmCover.run();
    }

    private final Runnable alarmCover = () -> {
        if (resumed && !isFinishing()) AgendaAlarmService.presentIfForeground(this);
    };

    @Override protected void onDestroy() {
        // Helpers are closed and the worker shut down before the renderer is destroyed; web
        // becomes null so later signal posts are dropped.
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
        updates.close();
        phone.close();
        work.shutdown();
        if (splash != null) splash.cancel();
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /** Tells the page that something changed; it asks back through the interface. */
    private void signal(String kind, Object value) {
        // Posted to the UI thread; dropped when the renderer is gone or the page was never
        // requested.
        ui.post(() -> {
            if (web == null || !pageRequested) return;
            // Strings are JSON-quoted and other values printed as is, so signal("reminders", true)
            // runs WorldCalendarsPage.signal("reminders",true) and signal("language", "fr") runs
            // WorldCalendarsPage.signal("language","fr").
            String argument = value == null ? "null" : value instanceof String
                    ? JSONObject.quote((String) value) : String.valueOf(value);
            // The window check makes the call a no-op while the page script is not yet defined.
            web.evaluateJavascript("window.WorldCalendarsPage&&WorldCalendarsPage.signal("
                    + JSONObject.quote(kind) + "," + argument + ")", null);
        });
    }

    private void failed(NativeDiagnostics.Code code) {
        NativeDiagnostics.record(this, code);
    }

    private final class PageClient extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // A local copy, since policy is set from the UI thread while this runs on a WebView
            // thread.
            WebRoutePolicy current = policy;
            if (current != null && current.webAsset(request.getMethod(), url)) {
                // The asset path is the URL path with the /assets/ prefix cut off, so
                // /assets/www/app.js opens asset www/app.js and is served as text/javascript;
                // types not listed become image/webp.
                String path = request.getUrl().getPath().substring("/assets/".length());
                try {
                    return new WebResourceResponse(path.endsWith(".html") ? "text/html"
                            : path.endsWith(".js") ? "text/javascript"
                            : path.endsWith(".css") ? "text/css" : "image/webp", "utf-8", getAssets().open(path));
                } catch (IOException missing) {
                    // Falls through to the refusal below.
                }
            }
            // Every request the policy refuses, or whose asset cannot be opened, gets an empty 403
            // response.
            return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", null,
                    new ByteArrayInputStream(new byte[0]));
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            WebRoutePolicy current = policy;
            // Only the policy's main page loads in the renderer; external https links go to a
            // browser, and every other navigation is blocked by returning true.
            if (current != null && current.mainPage(url)) return false;
            if (WebRoutePolicy.externalHttps(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException none) {
                    toast(R.string.wc_no_browser);
                }
            }
            return true;
        }

        @Override public void onPageFinished(WebView view, String url) {
            WebRoutePolicy current = policy;
            // Only a finished main page in the current renderer counts as a successful start.
            if (view != web || current == null || !current.mainPage(url)) return;
            // A successful load resets the restart count, so recovery offers restart again next
            // time.
            getSharedPreferences("wc-recovery", MODE_PRIVATE).edit().remove("restarts").apply();
            if (splash != null) splash.contentReady();
            revealPopup(view);
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors in images, scripts or other subresources do not open recovery; only
            // main-frame failures do.
            if (!request.isForMainFrame()) return;
            failed(NativeDiagnostics.Code.WEB_LOAD_FAILED);
            showRecovery();
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            failed(detail.didCrash() ? NativeDiagnostics.Code.RENDERER_CRASHED
                    : NativeDiagnostics.Code.RENDERER_KILLED);
            // The lost renderer is detached and web cleared so nothing else uses it; returning
            // true keeps the app process alive.
            if (view == web) {
                ((ViewGroup) view.getParent()).removeView(view);
                web = null;
            }
            view.destroy();
            showRecovery();
            return true;
        }
    }

    /** The only door between the page and Java. Called on the WebView's own thread. */
    final class PageInterface {
        /** Phone calendar sharing: enabled, permission, calendar name, linked count, message. */
        @JavascriptInterface public String phoneStatus() {
            // Interface methods run on a WebView thread, so anything touching views or starting
            // activities is posted to the UI thread.
            return phone.status();
        }

        /** choose a calendar, pause or update now; each asks the user first. */
        @JavascriptInterface public void phoneAction(String what) {
            // Unknown actions do nothing.
            ui.post(() -> {
                if ("choose".equals(what)) phone.choose();
                else if ("pause".equals(what)) phone.confirmPause();
                else if ("update".equals(what)) phone.retry();
            });
        }

        /** The agenda's projection for the phone calendar, in chunks of at most 24,000 characters. */
        @JavascriptInterface public boolean phoneBegin(int length, boolean initial) {
            // The projection arrives in pieces: begin with its total length and whether it is an
            // initial send, then append each chunk, then commit; each step reports success to the
            // page.
            return phone.transfer.begin(length, initial);
        }

        @JavascriptInterface public boolean phoneAppend(String chunk) {
            return phone.transfer.append(chunk);
        }

        @JavascriptInterface public boolean phoneCommit() {
            return phone.transfer.commit();
        }

        /** A bundled manual's record (PdfLibrary.info): title, pages, version, checksum. */
        @JavascriptInterface public String manual(String key) {
            return PdfLibrary.info(MainActivity.this, key);
        }

        /** Opens a bundled manual in the reader, at a 1-based page when one is given. */
        @JavascriptInterface public void openManual(String key, int page) {
            // Keys failing validDoc are ignored before any intent is built.
            if (!LocalFiles.validDoc(key)) return;
            Intent reader = new Intent(MainActivity.this, PdfActivity.class).putExtra("key", key);
            // A page of zero or less opens the reader without a page extra.
            if (page > 0) reader.putExtra("page", page);
            ui.post(() -> startActivity(reader));
        }

        /** Where the page should go: a stopped alarm's events, a reminder, or the widget's day. */
        @JavascriptInterface public String target() {
            // Priority: an unacknowledged stopped alarm first, then a reminder destination, which
            // is consumed so it is handed out once, then the widget's day.
            String stopped = AlarmStopNavigation.pending(MainActivity.this);
            // An empty string means no stopped alarm waits.
            if (!stopped.isEmpty()) return stopped;
            String reminder = reminderTarget;
            reminderTarget = null;
            if (reminder != null) return reminder;
            return widget.take();
        }

        @JavascriptInterface public void acknowledgeStopped(String token) {
            AlarmStopNavigation.acknowledge(MainActivity.this, token);
        }

        @JavascriptInterface public boolean quickWindow() {
            return isQuickWindow();
        }

        /** The locale tag the page formats dates with. */
        @JavascriptInterface public String locale() {
            return LanguageFormats.forTag(AppLanguage.tag(MainActivity.this));
        }

        /** The widget projection (WidgetAgenda's schema 1); a failure is signalled back. */
        @JavascriptInterface public void publishWidget(String projection, boolean initial) {
            // A failed widget save is reported back through the widgetFailed signal.
            HomeWidgetBridge.saveAgenda(getApplicationContext(), projection, initial,
                    () -> signal("widgetFailed", null));
        }

        /** The reminder plan (ReminderStore's groups); its result is signalled back. */
        @JavascriptInterface public void replaceReminders(String plan) {
            // The result is signalled to the page; on success the reminder helper may then ask for
            // notification permission.
            AgendaReminders.replace(getApplicationContext(), plan, succeeded -> {
                signal("reminders", succeeded);
                if (succeeded) ui.post(reminders::requestAfterSave);
            });
        }

        /** Notification permission of the reminder and alarm channels. */
        @JavascriptInterface public String notificationStatus() throws JSONException {
            return new JSONObject().put("reminders", AgendaReminders.status(MainActivity.this))
                    .put("alarms", AgendaReminders.status(MainActivity.this, AgendaAlarmService.CHANNEL)).toString();
        }

        /** what: allow, testReminder, testAlarm, reminderChannel, alarmChannel, ringingChannel. */
        @JavascriptInterface public void notifications(String what) {
            ui.post(() -> {
                // Unknown actions fall through to the default and do nothing.
                switch (what) {
                    case "allow": reminders.request(false); break;
                    case "testReminder": reminders.request(true); break;
                    case "testAlarm": reminders.request(true, true); break;
                    case "reminderChannel": reminders.settings(false); break;
                    case "alarmChannel": reminders.settings(true); break;
                    case "ringingChannel": reminders.displayChannelSettings(); break;
                    default: break;
                }
            });
        }

        @JavascriptInterface public boolean timedTestAlarm() {
            // Returns whether the test alarm was scheduled.
            return AgendaReminders.scheduleTestAlarm(getApplicationContext());
        }

        @JavascriptInterface public String alarmSettings() throws JSONException {
            Context app = getApplicationContext();
            return new JSONObject().put("tone", AlarmTonePreference.label(app))
                    .put("lockScreen", AlarmPresentationSettings.enabled(app))
                    .put("details", AlarmPresentationSettings.showDetails(app))
                    .put("lockScreenAllowed", AlarmPresentationSettings.allowed(app))
                    .put("popup", AlarmPopupWindow.enabled(app))
                    .put("popupAllowed", AlarmPopupWindow.allowed(app))
                    .put("playback", AgendaAlarmService.playbackSetting(app))
                    .put("ringing", AgendaAlarmService.ringing())
                    .put("dndHidesAlarm", AlarmDisplayReport.dndHidesAlarm(app))
                    .put("report", AlarmDisplayReport.read(app)).toString();
        }

        /** what: lockScreen, details or popup, switched on or off. */
        @JavascriptInterface public void setAlarmSetting(String what, boolean on) {
            Context app = getApplicationContext();
            // Any other name changes nothing.
            if ("lockScreen".equals(what)) AlarmPresentationSettings.setEnabled(app, on);
            else if ("details".equals(what)) AlarmPresentationSettings.setShowDetails(app, on);
            else if ("popup".equals(what)) AlarmPopupWindow.setEnabled(app, on);
        }

        /** what: tone (the tone picker), lockScreen or popup (their system screens). */
        @JavascriptInterface public void openAlarmSetting(String what) {
            ui.post(() -> {
                try {
                    if ("tone".equals(what)) {
                        // The picked tone returns through onActivityResult under the picker's
                        // request code.
                        startActivityForResult(AlarmTonePreference.picker(MainActivity.this), AlarmTonePreference.PICK);
                    } else if ("lockScreen".equals(what)) {
                        if (!AlarmPresentationSettings.openSystemSettings(MainActivity.this)) {
                            toast(R.string.wc_alarm_settings_unavailable);
                        }
                    } else if ("popup".equals(what)) {
                        startActivity(AlarmPopupWindow.settingsIntent(MainActivity.this));
                    }
                } catch (ActivityNotFoundException none) {
                    // The message depends on which screen could not be opened.
                    toast("tone".equals(what) ? R.string.wc_no_tone_picker : R.string.wc_alarm_settings_unavailable);
                }
            });
        }

        @JavascriptInterface public String languages() {
            return AppLanguage.enabledJson(MainActivity.this);
        }

        @JavascriptInterface public String language() {
            return AppLanguage.tag(MainActivity.this);
        }

        /** The chosen app language; dates, notification channels and the widget follow it. */
        @JavascriptInterface public boolean setLanguage(String tag) {
            // A rejected tag changes nothing and returns false; otherwise channels are renamed and
            // the page told of the new language.
            if (!AppLanguage.set(MainActivity.this, tag)) return false;
            NotificationChannelLanguage.refresh(getApplicationContext());
            signal("language", tag);
            return true;
        }

        /** The page's Export: asks where to save its personal-agenda document. */
        @JavascriptInterface public boolean exportAgenda(String document) {
            // The limit counts characters, checked before UTF-8 encoding; null or oversized
            // documents are refused.
            if (document == null || document.length() > LocalFiles.MAX_EXPORT_CHARS) return false;
            byte[] bytes = document.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ui.post(() -> saveDocument("world-calendars-agenda.json", "application/json", bytes, null));
            return true;
        }

        /** The page's Import: the chosen file comes back through the imported signal. */
        @JavascriptInterface public void importAgenda() {
            ui.post(() -> {
                try {
                    // Besides JSON, plain-text and generic binary files are offered, since the
                    // import is validated by parsing anyway.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/json", "text/plain",
                                    "application/octet-stream"}), OPEN_FILE);
                } catch (ActivityNotFoundException none) {
                    signal("importFailed", AppLanguage.string(MainActivity.this, R.string.wc_no_document_provider));
                }
            });
        }

        /** Keeps the latest valid agenda document for the recovery screen, named by its digest. */
        @JavascriptInterface public boolean keepAgenda(String document) {
            try {
                // Parsing validates the document and supplies its digest and bytes; invalid input
                // returns false without touching the folder.
                AgendaSnapshot snapshot = AgendaSnapshot.parse(document);
                File folder = backups();
                File target = new File(folder, snapshot.hash + ".json");
                if (!folder.isDirectory() && !folder.mkdirs()) return false;
                // A file with the same digest already holds the same content, so it is reused
                // rather than rewritten.
                if (!target.exists()) {
                    // AtomicFile writes to a side file and swaps it in, so a failed write leaves
                    // any earlier file intact.
                    AtomicFile file = new AtomicFile(target);
                    FileOutputStream out = file.startWrite();
                    try {
                        out.write(snapshot.bytes);
                        file.finishWrite(out);
                    } catch (IOException failed) {
                        file.failWrite(out);
                        return false;
                    }
                }
                // Every other file in the folder is deleted, keeping only the current backup;
                // individual delete failures are ignored.
                File[] old = folder.listFiles((dir, name) -> !name.equals(target.getName()));
                if (old != null) for (File stale : old) stale.delete();
                return true;
            } catch (IOException | JSONException invalid) {
                return false;
            }
        }

        @JavascriptInterface public String updateStatus() {
            return updates.status();
        }

        /** what: enable, disable, acknowledge, decline, check, postpone, install or website. */
        @JavascriptInterface public void updateAction(String what, int code) {
            // The code argument is used only by postpone; unknown actions do nothing.
            switch (what) {
                case "enable": updates.setEnabled(true); break;
                case "disable": updates.setEnabled(false); break;
                case "acknowledge": updates.acknowledge(true); break;
                case "decline": updates.acknowledge(false); break;
                case "check": updates.checkNow(); break;
                case "postpone": updates.postpone(code); break;
                case "install": updates.openIntegratedUpdate(); break;
                case "website": updates.openOfficialPage(); break;
                default: break;
            }
        }

        @JavascriptInterface public String dayColours() {
            return DayColourStore.read(getApplicationContext());
        }

        /** Compare-and-set of the whole day colour settings document. */
        @JavascriptInterface public boolean writeDayColours(String expected, String value) {
            // The write happens only when the stored document still equals expected, so a stale
            // page cannot overwrite a newer setting.
            return DayColourStore.write(getApplicationContext(), expected, value);
        }

        @JavascriptInterface public boolean storeDraft(String form) {
            return widget.storeDraft(form);
        }

        /** The day popup hands its composer to the full app. */
        @JavascriptInterface public boolean openFull(String form) {
            // A form that HomeWidgetBridge cannot read is refused before any launch.
            JSONObject value = HomeWidgetBridge.form(form);
            if (value == null) return false;
            String day = value.optString("day");
            String pkg = getPackageName();
            ui.post(() -> {
                try {
                    // The day goes both into the data URI and an extra, and the whole form travels
                    // along so the full app can resume the composer.
                    startActivity(new Intent(pkg + ".WIDGET_FULL")
                            .setClassName(pkg, pkg + ".WidgetFullEntry")
                            .setData(Uri.parse("worldcalendars-widget://full/" + day))
                            .putExtra("world.widget.day", day)
                            .putExtra(HomeWidgetBridge.FORM_EXTRA, form)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    // The quick window closes itself only after the full app launched.
                    if (isQuickWindow()) finishAndRemoveTask();
                } catch (ActivityNotFoundException none) {
                    toast(R.string.wc_open_failed_draft);
                }
            });
            // Returns once the launch is queued; a failed launch is shown as a toast, not
            // returned.
            return true;
        }

        @JavascriptInterface public void close() {
            ui.post(() -> {
                // Only the quick window closes on request; the full app ignores it.
                if (isQuickWindow()) finishAndRemoveTask();
            });
        }
    }
}
