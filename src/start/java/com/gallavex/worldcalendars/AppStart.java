package com.gallavex.worldcalendars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavex.stubs.UpdateServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host for `./start`: starts the app under Robolectric as the platform would, runs the main
 * looper, draws frames, starts the services and activities that the app starts, moves the clock
 * and delivers due alarms, then reports what shows. No job logic. Arguments, one a line in
 * target/start/args (the start script writes them):
 *   [--locked]            the phone is locked with its screen off (full-screen intents launch)
 *   [--grant PERMISSION]...  a permission the user granted before (POST_NOTIFICATIONS, ...)
 *   [--update-server CODE NAME MIN_SDK]  the stand-in update server (stubs/) offers that version;
 *                         the feed points at it and the phone is online
 *   [widget [VIEW_ID_NAME ...]] | [--component CLASS] [--action A] [--data URI] [--extra K=V]...
 * then these steps, in the order given:
 *   --call NAME [ARG ...]  the page's call through the Java interface (Robolectric's WebView
 *                          runs no script)
 *   --advance DURATION     ISO-8601 (PT30M) or minutes: the clock moves on, due alarms go off
 *   --tap TEXT             taps a view or a notification action showing that text
 *   --type TEXT            types into the front screen's text field and presses Go
 *   --click VIEW_ID_NAME   clicks the placed widget's view, as after widget
 *   --set TAG VALUE        sets the drop-down list with that tag to its item VALUE, or the slider
 *                          with that tag to VALUE
 *   --home                 the user goes to the home screen: the app's screens pause and stop
 *   --pick PATH|ADDRESS    answers the open-document picker with that file, or the ringtone
 *                          picker with that tone's content address
 *   --reboot DURATION      the phone is off that long (armed alarms dropped), then BOOT_COMPLETED
 *   --broadcast ACTION     that system broadcast (short name) to the manifest's receivers
 *   --zone ZONE            the phone's time zone changes (TIMEZONE_CHANGED)
 * A save-document request is answered with a file under target/start/, as the phone's picker does;
 * a permission request shows the phone's prompt, answered by --tap Allow or --tap "Don't allow".
 * What the app tells the page (its signals) is reported as it is made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostDevice.InstallerSession.class, HostDevice.PageScripts.class})
public class AppStart {
    private final StringBuilder report = new StringBuilder();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> finished = new HashSet<>();
    private final Set<Notification> seen = new HashSet<>();
    private Application app;
    private final List<Activity> stack = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Set<Activity> paused = new HashSet<>();
    private final Set<Activity> stopped = new HashSet<>();
    private final Set<File> saved = new LinkedHashSet<>();
    private Activity front;
    private final Map<Activity, ShadowActivity.PermissionsRequest> asked = new HashMap<>();
    private final Set<String> refused = new HashSet<>();
    private Activity asking;
    private Activity picking;
    private Intent pick;
    private boolean locked;
    private boolean away;
    private boolean online;

    @Test public void start() throws Exception {
        List<String> args = new ArrayList<>(Files.readAllLines(Paths.get("target/start/args"), StandardCharsets.UTF_8));
        app = RuntimeEnvironment.getApplication();
        HostDevice.prepare(app);
        locked = args.remove("--locked");
        if (locked) {
            shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        }
        for (String grant; (grant = option(args, "--grant")) != null; ) {
            shadowOf(app).grantPermissions(grant.contains(".") ? grant : "android.permission." + grant);
            // What the user allows in the phone's own settings screens.
            if (grant.equals("SCHEDULE_EXACT_ALARM")) ShadowAlarmManager.setCanScheduleExactAlarms(true);
            if (grant.equals("SYSTEM_ALERT_WINDOW")) ShadowSettings.setCanDrawOverlays(true);
            if (grant.equals("REQUEST_INSTALL_PACKAGES")) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        }
        int server = args.indexOf("--update-server");
        if (server >= 0) {
            UpdateServer updates = new UpdateServer(Integer.parseInt(args.get(server + 1)), args.get(server + 2),
                    Integer.parseInt(args.get(server + 3)), "a stand-in package".getBytes(StandardCharsets.UTF_8));
            updates.trust();
            online = true;
            args.subList(server, server + 4).clear();
            line("update server " + updates.base());
        }
        // The steps act in the order given, after the start.
        List<List<String>> steps = new ArrayList<>();
        for (int at = 0; at < args.size(); ) {
            String word = args.get(at);
            if (!Arrays.asList("--call", "--advance", "--tap", "--type", "--set", "--click", "--home", "--pick",
                    "--reboot", "--broadcast", "--zone").contains(word)) {
                at++;
                continue;
            }
            int end = at + 1;
            while (end < args.size() && !args.get(end).startsWith("--")) end++;
            steps.add(new ArrayList<>(args.subList(at, end)));
            args.subList(at, end).clear();
        }
        View shown = null;
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = -1;
        if (!args.isEmpty() && args.get(0).equals("widget")) {
            widget = shadowOf(manager).createWidget(WorldMonthWidget.class, R.layout.month_widget_preview);
            run(40);
            for (String name : args.subList(1, args.size())) click(manager, widget, name);
        } else {
            launch(intent(args));
            run(40);
        }
        for (List<String> step : steps) {
            if (step.get(0).equals("--call")) call(step.subList(1, step.size()));
            else if (step.get(0).equals("--tap")) line("tap " + step.get(1) + (tap(step.get(1)) ? "" : ": nothing shows it"));
            else if (step.get(0).equals("--type")) line("type " + step.get(1) + (type(step.get(1)) ? "" : ": no text field"));
            else if (step.get(0).equals("--click")) click(manager, widget, step.get(1));
            else if (step.get(0).equals("--home")) home();
            else if (step.get(0).equals("--pick")) line("pick " + step.get(1) + (pick(step.get(1)) ? "" : ": no picker asks"));
            else if (step.get(0).equals("--reboot")) reboot(step.get(1));
            else if (step.get(0).equals("--broadcast")) broadcast(step.get(1));
            else if (step.get(0).equals("--zone")) zone(step.get(1));
            else if (step.get(0).equals("--set")) line("set " + step.get(1) + " " + step.get(2)
                    + (set(step.get(1), step.get(2)) ? "" : ": no such list item or slider"));
            else advance(step.get(1));
            settle();
        }
        if (widget != -1 && (front == null || front.isFinishing())) {
            shown = shadowOf(manager).getViewFor(widget);
            shown.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
            shown.layout(0, 0, 1080, 1400);
        }
        List<View> overlays = overlays();
        if (shown == null) shown = !away ? front.getWindow().getDecorView() : overlays.isEmpty() ? new View(app) : overlays.get(0);
        line("--- shows " + (overlays.contains(shown) ? "a window over other apps" : away && widget == -1 ? "the home screen"
                : front == null || shown != front.getWindow().getDecorView() ? "widget" : front.getClass().getSimpleName()));
        texts(shown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            line("--- dialog");
            texts(dialog.getWindow().getDecorView());
            CharSequence[] items = items(dialog);
            for (int i = 0; i < items.length; i++) line("item " + items[i].toString().replace('\n', ' '));
        }
        if (asking != null) line("--- " + prompt());
        line("--- phone calendar");
        try (android.database.Cursor rows = app.getContentResolver().query(android.provider.CalendarContract.Events.CONTENT_URI,
                new String[] {"calendar_id", "title", "dtstart", "allDay", "rrule", "rdate", "customAppUri"}, null, null, "_id")) {
            while (rows.moveToNext()) {
                line("calendar " + rows.getLong(0) + ": " + rows.getString(1) + " at " + new java.util.Date(rows.getLong(2))
                        + (rows.getInt(3) == 1 ? " all day" : "") + (rows.isNull(4) ? "" : " " + rows.getString(4))
                        + (rows.isNull(5) ? "" : " " + rows.getString(5)) + " " + rows.getString(6));
            }
        }
        line("--- notifications");
        for (Notification notification : notifications()) {
            line(notification.getChannelId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (notification.actions == null ? "" : " " + actions(notification)));
        }
        for (File file : saved) line("--- saved " + file + ": " + file.length() + " bytes");
        line("--- last message " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        line("--- ringing " + AgendaAlarmService.ringing() + "; alarms armed "
                + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        File png = new File("target/start/screen.png");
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

    /** Clicks the placed widget's view with that id name. */
    private void click(AppWidgetManager manager, int widget, String name) throws Exception {
        View target = widget == -1 ? null : shadowOf(manager).getViewFor(widget).findViewById(
                app.getResources().getIdentifier(name, "id", app.getPackageName()));
        line("click " + name + (target == null ? ": no such view" : ""));
        if (target != null) target.performClick();
        settle();
    }

    /** Moves the clock on, stopping at each alarm on the way as the phone's would, so none comes late. */
    private void advance(String text) throws Exception {
        Duration by = duration(text);
        long end = System.currentTimeMillis() + by.toMillis();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm next; (next = alarms.peekNextScheduledAlarm()) != null
                && next.triggerAtTime <= end; ) {
            HostClock.advance(Duration.ofMillis(Math.max(0, next.triggerAtTime - System.currentTimeMillis()) + 1_000));
            line("clock at " + new java.util.Date() + "; alarms delivered: " + HostClock.deliverDue(app));
            settle();
        }
        HostClock.advance(Duration.ofMillis(Math.max(0, end - System.currentTimeMillis())));
        line("clock moved on " + by + " to " + new java.util.Date());
    }

    private static Duration duration(String text) {
        return text.startsWith("P") ? Duration.parse(text) : Duration.ofMinutes(Long.parseLong(text));
    }

    /** The phone is off: its alarms and notifications are gone, the clock moves on, then it boots. */
    private void reboot(String text) {
        Duration off = duration(text);
        app.getSystemService(AlarmManager.class).cancelAll();
        app.getSystemService(NotificationManager.class).cancelAll();
        HostClock.advance(off);
        line("phone off for " + off + ", on again at " + new java.util.Date());
        broadcast("BOOT_COMPLETED");
    }

    /** Sends a system broadcast, by its full or short action name, to the manifest's receivers. */
    private void broadcast(String name) {
        for (String action : new String[] {name, "android.intent.action." + name, "android.app.action." + name}) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            if (app.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) continue;
            // An update drops the app's alarms.
            if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) app.getSystemService(AlarmManager.class).cancelAll();
            line("broadcast " + action);
            app.sendBroadcast(intent);
            return;
        }
        line("broadcast " + name + ": no receiver");
    }

    private void zone(String name) {
        TimeZone.setDefault(TimeZone.getTimeZone(name));
        line("time zone " + TimeZone.getDefault().getID() + ", clock at " + new java.util.Date());
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
    }

    private static String option(List<String> args, String name) {
        int at = args.indexOf(name);
        if (at < 0) return null;
        String value = args.get(at + 1);
        args.subList(at, at + 2).clear();
        return value;
    }

    private Intent intent(List<String> args) {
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

    /** Starts an activity as the platform does; an activity-alias keeps its name in the intent. */
    private void launch(Intent intent) throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        String type = info.targetActivity != null ? info.targetActivity : intent.getComponent().getClassName();
        close();
        away = false;
        Activity existing = null;
        for (Activity running : stack) if (running.getClass().getName().equals(type)) existing = running;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        Activity below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean again = existing != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTop && existing == below);
        if (again) {
            // CLEAR_TOP with SINGLE_TOP, or a single-top activity in front: what stands above
            // closes, the activity gets the intent.
            for (Activity above : stack.subList(stack.indexOf(existing) + 1, stack.size())) above.finish();
            if (paused.add(existing)) controllers.get(existing).pause();
            controllers.get(existing).newIntent(intent);
            front = existing;
            close();
        } else {
            if (below != null && paused.add(below)) controllers.get(below).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(type).asSubclass(Activity.class), intent);
            // The phone has one widget service; Robolectric gives each context its own widgets.
            ReflectionHelpers.setField(shadowOf(AppWidgetManager.getInstance(controller.get())), "widgetInfos",
                    ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos"));
            controller.setup().windowFocusChanged(true);
            front = controller.get();
            controllers.put(front, controller);
            stack.add(front);
            if (below != null && !front.isFinishing() && stopped.add(below)) controllers.get(below).stop();
            if (online) {
                ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
                    callback.onAvailable(network.getActiveNetwork());
                }
            }
        }
        line((again ? "new intent for " : "started ") + front.getClass().getSimpleName() + " " + intent);
    }

    /**
     * Runs the main looper for steps tenths of a second of app time, letting background work land:
     * draws a frame of the front window each step, as the display would, starts what the app
     * starts, and reports a loaded page as finished, as the renderer would.
     */
    private void run(int steps) throws Exception {
        Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < steps; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                String type = service.getComponent().getClassName();
                ServiceController<? extends Service> running = services.get(type);
                if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                    running = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), service).create();
                    services.put(type, running);
                }
                running.withIntent(service).startCommand(0, i);
                line("started service " + running.get().getClass().getSimpleName());
            }
            for (Intent activity; (activity = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CREATE_DOCUMENT.equals(activity.getAction())) {
                    // The picker makes the document and hands back its content address.
                    File file = new File("target/start", activity.getStringExtra(Intent.EXTRA_TITLE));
                    Uri document = document(file);
                    shadowOf(app.getContentResolver()).registerOutputStream(document, new FileOutputStream(file));
                    saved.add(file);
                    line("the file picker answers " + document);
                    shadowOf(front).receiveResult(activity, Activity.RESULT_OK, new Intent().setData(document));
                } else if (activity.getComponent() == null || !app.getPackageName().equals(activity.getComponent().getPackageName())) {
                    line("asked the phone to open " + activity);
                    if (Intent.ACTION_OPEN_DOCUMENT.equals(activity.getAction())
                            || RingtoneManager.ACTION_RINGTONE_PICKER.equals(activity.getAction())) {
                        pick = activity;
                        picking = front;
                    }
                } else {
                    launch(activity);
                }
            }
            for (Activity activity : stack) {
                // The phone shows its prompt over the screen that asks, which pauses.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null && request != asked.put(activity, request)) {
                    asking = activity;
                    if (paused.add(activity)) controllers.get(activity).pause();
                    line(prompt());
                }
            }
            for (String script : HostDevice.PageScripts.take()) line("the page is told " + script);
            for (Notification notification : notifications()) {
                if (seen.add(notification) && locked && notification.fullScreenIntent != null) {
                    notification.fullScreenIntent.send();
                }
            }
            close();
            if ((front == null || front.isFinishing()) && !stack.isEmpty()) front = stack.get(stack.size() - 1);
            if (front != null && !front.isFinishing()) {
                front.getWindow().getDecorView().draw(frame);
                finishPages(front.getWindow().getDecorView());
            }
        }
    }

    /** Finished screens pause, stop and are destroyed, and the one below comes back, as on a phone. */
    private void close() {
        List<Activity> done = new ArrayList<>();
        for (Activity activity : stack) if (activity.isFinishing()) done.add(activity);
        stack.removeAll(done);
        for (Activity activity : done) if (paused.add(activity)) controllers.get(activity).pause();
        Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && !away && asking == null && paused.remove(top)) {
            if (stopped.remove(top)) controllers.get(top).restart();
            controllers.get(top).resume().windowFocusChanged(true);
        }
        for (Activity activity : done) {
            if (stopped.add(activity)) controllers.get(activity).stop();
            controllers.remove(activity).destroy();
        }
    }

    /** The user leaves the app for the home screen; its screens stay in their task. */
    private void home() {
        away = true;
        line("home screen");
        if (front != null && paused.add(front)) controllers.get(front).pause();
        if (front != null && stopped.add(front)) controllers.get(front).stop();
    }

    private String prompt() {
        return "the phone asks to allow " + String.join(", ", asked.get(asking).requestedPermissions) + ": Allow | Don't allow";
    }

    /** The user answers the phone's permission prompt; the screen that asked gets the result, then resumes. */
    private void answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = asked.get(asking);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow) {
                shadowOf(app).grantPermissions(permission);
            } else {
                shadowOf(app).denyPermissions(permission);
                // After a first refusal the phone offers a rationale; after a second it asks no more.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, refused.add(permission));
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        Activity owner = asking;
        asking = null;
        owner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        close();
    }

    /** The phone's picker answers with the file or tone the user picks. */
    private boolean pick(String value) throws Exception {
        if (pick == null) return false;
        Intent answer = new Intent();
        if (Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction())) {
            File file = new File(value);
            if (!file.isFile()) return false;
            Uri document = document(file);
            shadowOf(app.getContentResolver()).registerInputStream(document, new FileInputStream(file));
            answer.setData(document);
        } else {
            answer.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(value));
        }
        shadowOf(picking).receiveResult(pick, Activity.RESULT_OK, answer);
        pick = null;
        return true;
    }

    /** The content address the phone's file picker hands back for a file. */
    private static Uri document(File file) {
        return Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(file.getName()));
    }

    /** The windows shown over other apps, such as the quiet alarm popup. */
    private static List<View> overlays() {
        Object windows = ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getInstance");
        List<View> views = ReflectionHelpers.getField(windows, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(windows, "mParams");
        List<View> overlays = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            if (params.get(i).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(views.get(i));
        }
        return overlays;
    }

    /** Lets time pass, up to a minute, until no thread but the main one runs the app's code. */
    private void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            run(5);
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey() == Thread.currentThread()) continue;
                for (StackTraceElement frame : thread.getValue()) {
                    busy |= frame.getClassName().startsWith(getClass().getPackage().getName());
                }
            }
            if (!busy) break;
        }
        run(5);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String actions(Notification notification) {
        StringBuilder out = new StringBuilder();
        for (Notification.Action action : notification.actions) out.append('[').append(action.title).append(']');
        return out.toString();
    }

    /** The page's call through the Java interface, with text arguments converted to its types. */
    private void call(List<String> call) throws Exception {
        WebView web = find(front.getWindow().getDecorView(), WebView.class);
        Object page = shadowOf(web).getJavascriptInterface(MainActivity.INTERFACE);
        for (Method method : page.getClass().getMethods()) {
            if (!method.getName().equals(call.get(0)) || method.getParameterCount() != call.size() - 1) continue;
            Object[] values = new Object[call.size() - 1];
            for (int i = 0; i < values.length; i++) {
                String text = call.get(i + 1);
                Class<?> type = method.getParameterTypes()[i];
                values[i] = type == boolean.class ? Boolean.parseBoolean(text)
                        : type == int.class ? Integer.parseInt(text) : text;
            }
            line("page calls " + call.get(0) + ": " + method.invoke(page, values));
            return;
        }
        line("page calls " + call.get(0) + ": no such call");
    }

    /** A list dialog's items, or an empty list. */
    private static CharSequence[] items(Dialog dialog) {
        return dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
                ? shadowOf((AlertDialog) dialog).getItems() : new CharSequence[0];
    }

    private boolean tap(String text) throws Exception {
        if (asking != null && (text.equals("Allow") || text.equals("Don't allow"))) {
            answer(text.equals("Allow"));
            return true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A list dialog's item is tapped by its first line.
            CharSequence[] items = items(dialog);
            for (int i = 0; i < items.length; i++) {
                if (text.equals(items[i].toString().split("\n")[0])) {
                    shadowOf((AlertDialog) dialog).clickOnItem(i);
                    return true;
                }
            }
            View view = find(dialog.getWindow().getDecorView(), text);
            if (view != null) return view.performClick();
        }
        for (View overlay : overlays()) {
            View view = find(overlay, text);
            if (view != null) return view.performClick();
        }
        if (front != null && !front.isFinishing()) {
            View view = find(front.getWindow().getDecorView(), text);
            if (view != null) return view.performClick() || view instanceof CompoundButton;
        }
        for (Notification notification : notifications()) {
            if (notification.actions == null) continue;
            for (Notification.Action action : notification.actions) {
                if (text.contentEquals(action.title)) {
                    action.actionIntent.send();
                    return true;
                }
            }
        }
        return false;
    }

    private boolean type(String text) {
        EditText field = front == null ? null : find(front.getWindow().getDecorView(), EditText.class);
        if (field == null) return false;
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        return true;
    }

    private boolean set(String tag, String value) {
        View view = front == null ? null : front.getWindow().getDecorView().findViewWithTag(tag);
        if (view instanceof SeekBar) ((SeekBar) view).setProgress(Integer.parseInt(value));
        if (view instanceof Spinner) {
            for (int i = 0; i < ((Spinner) view).getCount(); i++) {
                if (value.equals(String.valueOf(((Spinner) view).getItemAtPosition(i)))) {
                    ((Spinner) view).setSelection(i);
                    return true;
                }
            }
        }
        return view instanceof SeekBar;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Object wanted) {
        if (wanted instanceof Class && ((Class<?>) wanted).isInstance(view)) return (T) view;
        if (wanted instanceof String && view instanceof TextView && view.isShown()
                && ((String) wanted).contentEquals(((TextView) view).getText())) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The renderer's part: a loaded page reports that it finished, once. */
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
        if (view instanceof Spinner || view instanceof SeekBar) line("[" + view.getTag() + "] " + (view instanceof Spinner
                ? ((Spinner) view).getSelectedItem() : ((SeekBar) view).getProgress()));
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
