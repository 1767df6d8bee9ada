/*
 * Shows a confirmation screen for the release named by the "code" and "name" extras. Install hands
 * download to a single background thread. It fetches download.json through UpdateFeed and parses
 * it against that release. It then creates a PackageInstaller session of the stated size, streams
 * the package through UpdateBytes.copy under a ten-minute deadline, and commits with a
 * PendingIntent that reopens this activity. onNewIntent reads the installer's answer. It starts
 * the installer's confirmation or shows the failure with Retry. The volatile cancelled flag is set
 * by Cancel and onDestroy and read by the worker, so a cancelled run stops and leaves the screen
 * untouched.
 */
package com.gallavex.worldcalendars;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Installs the offered version: asks first, fetches and checks the download metadata, streams the
 * package into a PackageInstaller session while checking its size and SHA-256, then commits it.
 */
public final class UpdateInstallerActivity extends LocalizedActivity {
    /**
     * Limits only the package copy: download adds it to System.nanoTime() just before the copy
     * starts, so fetching the metadata does not count against it.
     */
    private static final long DOWNLOAD_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * One worker thread, so downloads never run side by side; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Written on the UI thread and read on the worker, both by UpdateBytes.copy's cancel check and
     * by the catch block; volatile makes the UI thread's write visible to the worker.
     */
    private volatile boolean cancelled;
    private UpdatePolicy.Release release;
    private TextView status;
    private ProgressBar progress;
    private Button install;
    private Button allow;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing code extra reads as 0 and fails the check below, so the activity closes before
        // drawing anything.
        int code = getIntent().getIntExtra("code", 0);
        String name = getIntent().getStringExtra("name");
        if (code <= 0 || name == null || name.isEmpty()) {
            finish();
            return;
        }
        // The release built from the extras and this device's SDK level is what parseDownload
        // later receives together with the metadata.
        release = new UpdatePolicy.Release(code, name, Build.VERSION.SDK_INT);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(40, 40, 40, 40);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        LocalFiles.insets(scroll);
        scroll.setBackgroundColor(0xFFF6EEDB);
        label(column, AppLanguage.string(this, R.string.wcu_title), 22);
        label(column, AppLanguage.string(this, R.string.wcu_version, name), 17);
        label(column, AppLanguage.string(this, R.string.wcu_note), 14);
        status = label(column, "", 15);
        // The horizontal style makes the 0–100 percentages from the copy show as a bar; it stays
        // hidden until a download starts.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        column.addView(progress);
        install = button(column, R.string.wcu_install, this::install);
        // Opens the system page where the user lets this app install packages; install shows the
        // button only when that permission is missing.
        allow = button(column, R.string.wcu_allow, () -> {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", getPackageName(), null)));
            } catch (ActivityNotFoundException none) {
                status.setText(AppLanguage.string(this, R.string.wcu_install_failed));
            }
        });
        allow.setVisibility(View.GONE);
        button(column, R.string.wcu_website, () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateFeed.SITE))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException none) {
                status.setText(AppLanguage.string(this, R.string.wc_no_browser));
            }
        });
        // Setting cancelled before finish lets a running copy stop, and makes the worker's catch
        // block return without recording or touching the views.
        button(column, R.string.wcu_cancel, () -> {
            cancelled = true;
            finish();
        });
    }

    /** The installer's answer: a confirmation to show, or the end of the install. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing status counts as failure, so an answer without one ends in the failure text
        // and Retry.
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The installer needs its own confirmation screen before it can finish. Success falls
        // through both branches and changes nothing here.
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
            startActivity(confirm);
        } else if (result != PackageInstaller.STATUS_SUCCESS) {
            NativeDiagnostics.record(this, NativeDiagnostics.Code.UPDATE_INSTALL_FAILED);
            status.setText(AppLanguage.string(this, R.string.wcu_install_failed));
            install.setText(AppLanguage.string(this, R.string.wcu_retry));
            install.setEnabled(true);
        }
    }

    @Override protected void onDestroy() {
        cancelled = true;
        // shutdownNow interrupts the worker, and together with cancelled the copy's cancel check
        // now reports true.
        work.shutdownNow();
        super.onDestroy();
    }

    private TextView label(LinearLayout column, String value, int size) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(0xFF30251F);
        text.setPadding(0, 12, 0, 12);
        column.addView(text);
        return text;
    }

    private Button button(LinearLayout column, int label, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(AppLanguage.string(this, label));
        button.setOnClickListener(v -> action.run());
        column.addView(button);
        return button;
    }

    /** Install, and Retry after a failure: asks for the install permission where it is missing. */
    private void install() {
        // Without the permission, the status explains it and Allow appears; the user comes back
        // and taps Install again, which repeats this check.
        if (!getPackageManager().canRequestPackageInstalls()) {
            status.setText(AppLanguage.string(this, R.string.wcu_permission));
            allow.setVisibility(View.VISIBLE);
            return;
        }
        allow.setVisibility(View.GONE);
        // Install stays disabled while a download runs, so no second one is queued; only the
        // failure paths enable it again, as Retry.
        install.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        status.setText(AppLanguage.string(this, R.string.wcu_verifying));
        work.execute(this::download);
    }

    private void download() {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, so the catch block abandons a session only if
        // createSession succeeded.
        int session = -1;
        // Set only after the package is fully written, so a later failure is reported as an
        // install failure rather than a download failure.
        boolean fetched = false;
        try {
            HttpsURLConnection metadata = UpdateFeed.open("download.json");
            UpdatePolicy.Download download;
            try {
                download = UpdatePolicy.parseDownload(UpdateFeed.body(metadata), release);
            } finally {
                metadata.disconnect();
            }
            show(R.string.wcu_downloading);
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The session and openWrite both get the length from the metadata, so the installer
            // expects exactly that many bytes.
            params.setSize(download.bytes);
            session = installer.createSession(params);
            HttpsURLConnection file = UpdateFeed.open(download.filename());
            try (PackageInstaller.Session open = installer.openSession(session);
                 InputStream in = file.getInputStream();
                 OutputStream out = open.openWrite("package", 0, download.bytes)) {
                // A refused answer ends the try before any byte is copied; the catch block then
                // abandons the empty session.
                if (file.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Download refused");
                // The copy gets the parsed download (its size and SHA-256), the cancelled flag as
                // a cancel check, a progress callback posted to the UI thread, and an absolute
                // nanoTime deadline.
                UpdateBytes.copy(in, out, download, () -> cancelled,
                        percent -> runOnUiThread(() -> progress.setProgress(percent)),
                        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DOWNLOAD_MS));
                // Flushes the written bytes to storage before the session is committed.
                open.fsync(out);
            } finally {
                file.disconnect();
            }
            fetched = true;
            show(R.string.wcu_verified);
            // Reopened because the try above closed the writing handle. The request code is the
            // session id, so each session gets its own PendingIntent. Copying the launch extras
            // keeps code and name in the reopened activity. FLAG_MUTABLE lets the installer add
            // its status extras.
            try (PackageInstaller.Session open = installer.openSession(session)) {
                open.commit(PendingIntent.getActivity(this, session,
                        new Intent(this, UpdateInstallerActivity.class).putExtras(getIntent())
                                .setAction(getPackageName() + ".UPDATE_INSTALLED"),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            }
        } catch (IOException | RuntimeException failed) {
            // Releases a partly written or uncommitted session; a RuntimeException here means it
            // is already closed.
            if (session != -1) {
                try {
                    installer.abandonSession(session);
                } catch (RuntimeException gone) {
                    // Already closed.
                }
            }
            // A cancelled run ends silently, since the activity is finishing or already gone.
            if (cancelled) return;
            // Effectively final copy of fetched, so the UI lambda below can read it.
            boolean installing = fetched;
            NativeDiagnostics.record(this, installing ? NativeDiagnostics.Code.UPDATE_INSTALL_FAILED
                    : NativeDiagnostics.Code.UPDATE_DOWNLOAD_FAILED);
            runOnUiThread(() -> {
                status.setText(AppLanguage.string(this, installing ? R.string.wcu_install_failed : R.string.wcu_failed));
                progress.setVisibility(View.GONE);
                install.setText(AppLanguage.string(this, R.string.wcu_retry));
                install.setEnabled(true);
            });
        }
    }

    /**
     * Lets the worker thread change the status text by posting to the UI thread.
     */
    private void show(int message) {
        runOnUiThread(() -> status.setText(AppLanguage.string(this, message)));
    }
}
