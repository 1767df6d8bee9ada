package com.gallavex.worldcalendars;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.gallavex.stubs.PhoneCalendarStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part that Robolectric leaves out: a default alarm tone that plays, the
 * full-screen permission that the platform grants an alarm app when it is installed, the PDF
 * renderer's service bound as from another process, and a calendar provider with two writable
 * calendars (the stand-in in stubs/), a package installer that asks the user to confirm, and the
 * page's side of the scripts the app runs in it, reported.
 */
final class HostDevice {
    /**
     * The phone's package installer answers a committed session from an app that may not install
     * silently by asking the user to confirm; Robolectric's reports success with no status.
     */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation @Override protected void commit(IntentSender statusReceiver) {
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
            } catch (IntentSender.SendIntentException gone) {
                throw new IllegalStateException(gone);
            }
        }
    }

    /** Keeps each script the app hands the page, so that the host can report what the page is told. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        private static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            SCRIPTS.add(script);
        }

        static List<String> take() {
            List<String> scripts = new ArrayList<>(SCRIPTS);
            SCRIPTS.clear();
            return scripts;
        }
    }

    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/1");

    private HostDevice() {
    }

    static void prepare(Context context) {
        shadowOf((Application) context.getApplicationContext())
                .grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT);
        // Robolectric's notification service answers no to canUseFullScreenIntent; the phone's
        // answers yes for an app holding the permission.
        Object service = ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService");
        Class<?> type = ReflectionHelpers.loadClass(NotificationManager.class.getClassLoader(),
                "android.app.INotificationManager");
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                        "canUseFullScreenIntent".equals(method.getName()) ? Boolean.TRUE : method.invoke(service, args)));
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, TONE.toString());
        ShadowMediaPlayer.MediaInfo tone = new ShadowMediaPlayer.MediaInfo(30_000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, TONE), tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI), tone);
        // PdfRendererService runs in its own process on a phone; here it runs in this one, and its
        // Messenger is reached through a Parcel, as across that boundary.
        Intent renderer = new Intent(context, PdfRendererService.class);
        IBinder inside = Robolectric.buildService(PdfRendererService.class, renderer).create().get().onBind(renderer);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                renderer.getComponent(), new Binder() {
                    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                            throws RemoteException {
                        return inside.transact(code, data, reply, flags);
                    }
                });
        PhoneCalendarStandIn.install("Personal", "Work");
    }
}
