package com.gallavex.worldcalendars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host for `./start`: starts the app under Robolectric as the platform would, runs the main
 * looper, moves the clock and delivers due alarms, then reports what shows. No job logic.
 * Arguments (system property start.args):
 *   [widget [VIEW_ID_NAME ...]]  place a month widget, then click those views in turn
 *   [--component CLASS] [--action A] [--data URI] [--extra KEY=VALUE]...  an activity intent
 *   [--advance DURATION]  ISO-8601 (PT30M) or plain minutes, after the start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final StringBuilder report = new StringBuilder();

    @Test public void start() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(
                System.getProperty("start.args", "").trim().split("\\s+")));
        args.removeIf(String::isEmpty);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setAutoSchedule(true);
        String advance = option(args, "--advance");
        View shown;
        if (!args.isEmpty() && args.get(0).equals("widget")) {
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            int id = shadowOf(manager).createWidget(WorldMonthWidget.class, R.layout.month_widget_preview);
            idle(null, advance);
            for (String name : args.subList(1, args.size())) {
                View target = shadowOf(manager).getViewFor(id).findViewById(
                        app.getResources().getIdentifier(name, "id", app.getPackageName()));
                line("click " + name + (target == null ? ": no such view" : ""));
                if (target != null) target.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            shown = shadowOf(manager).getViewFor(id);
            shown.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
            shown.layout(0, 0, 1080, 1400);
        } else {
            Intent intent = intent(app, args);
            // An activity-alias keeps its own name in the intent, as the platform delivers it.
            String target = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).targetActivity;
            Activity activity = Robolectric.buildActivity(Class.forName(target != null ? target
                    : intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shown = activity.getWindow().getDecorView();
            idle(shown, advance);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) line("started activity: " + started + " " + started.getExtras());
        line("--- shows");
        texts(shown);
        line("--- notifications");
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            line(notification.getChannelId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        line("--- alarms " + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, shown.getWidth()), Math.max(1, shown.getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        shown.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        line("png: " + png.getPath());
        try (PrintStream out = new PrintStream(new FileOutputStream("target/start/report.txt"), true, "UTF-8")) {
            out.print(report);
        }
    }

    private static String option(List<String> args, String name) {
        int at = args.indexOf(name);
        if (at < 0) return null;
        String value = args.get(at + 1);
        args.subList(at, at + 2).clear();
        return value;
    }

    private static Intent intent(Application app, List<String> args) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String component = option(args, "--component");
        String action = option(args, "--action");
        String data = option(args, "--data");
        if (component != null || action != null) intent = new Intent(action);
        if (data != null) intent.setData(Uri.parse(data));
        for (String extra; (extra = option(args, "--extra")) != null; ) {
            String[] pair = extra.split("=", 2);
            intent.putExtra(pair[0], pair[1]);
        }
        String name = component == null ? null : component.startsWith(".")
                ? app.getPackageName() + component : component;
        if (name == null) {
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            name = launcher.activityInfo.targetActivity != null
                    ? launcher.activityInfo.targetActivity : launcher.activityInfo.name;
        }
        return intent.setComponent(new ComponentName(app.getPackageName(), name));
    }

    /**
     * Runs the main looper for four seconds of app time, letting background work land, and draws
     * a frame of the window each tenth of a second as the display would.
     */
    private void idle(View window, String advance) throws InterruptedException {
        Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (window != null) window.draw(frame);
            if (window != null) finishPages(window);
        }
        if (advance == null) return;
        Duration by = advance.startsWith("P") ? Duration.parse(advance) : Duration.ofMinutes(Long.parseLong(advance));
        ShadowSystemClock.advanceBy(by);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
        line("clock moved on " + by);
    }

    /** The renderer's part: a loaded page reports that it finished, once. */
    private final java.util.Set<String> finished = new java.util.HashSet<>();

    private void finishPages(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && finished.add(System.identityHashCode(web) + url)) {
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) finishPages(((ViewGroup) view).getChildAt(i));
        }
    }

    private void texts(View view) {
        if (view instanceof WebView && view.getVisibility() != View.VISIBLE) line("[hidden renderer]");
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) line("[web] " + shadowOf((WebView) view).getLastLoadedUrl()
                + (shadowOf((WebView) view).getJavascriptInterface(MainActivity.INTERFACE) != null
                ? " with interface " + MainActivity.INTERFACE : ""));
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }

    private void line(String text) {
        report.append(text).append('\n');
    }
}
