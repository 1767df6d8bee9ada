package com.gallavex.worldcalendars;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's clock: moves the phone's wall clock (libfaketime reads the offset file that pom.xml
 * names) together with Robolectric's system clock, and delivers the alarms that fall due.
 */
final class HostClock {
    private static final Path OFFSET = Paths.get(System.getenv().getOrDefault(
            "FAKETIME_TIMESTAMP_FILE", "target/clock-offset"));
    private HostClock() {
    }

    static void advance(Duration by) {
        long target = System.currentTimeMillis() + by.toMillis();
        try {
            long seconds = by.getSeconds() + Long.parseLong(new String(Files.readAllBytes(OFFSET),
                    StandardCharsets.US_ASCII).trim().replace("+", ""));
            Files.write(OFFSET, ("+" + seconds).getBytes(StandardCharsets.US_ASCII));
            // libfaketime reads the file again once its one-second cache runs out.
            for (int i = 0; i < 50 && System.currentTimeMillis() < target - 1_000; i++) Thread.sleep(100);
        } catch (IOException | InterruptedException failed) {
            throw new IllegalStateException(failed);
        }
        ShadowSystemClock.advanceBy(by);
    }

    /** Sends every alarm whose time has come, as AlarmManager would; returns how many. */
    static int deliverDue(Context context) {
        ShadowAlarmManager alarms = shadowOf(context.getApplicationContext().getSystemService(AlarmManager.class));
        int sent = 0;
        for (ShadowAlarmManager.ScheduledAlarm next; (next = alarms.peekNextScheduledAlarm()) != null
                && next.triggerAtTime <= System.currentTimeMillis(); sent++) {
            alarms.fireAlarm(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sent;
    }
}
