/*
 * Entry point for reminder broadcasts. Dismiss intents are handled first, and a stop action ends
 * the ringing alarm session. A test clock fires a timed test only if it is delivered within five
 * minutes of its due time. Firing actions, boot, package updates, clock and time-zone changes, and
 * exact-alarm permission changes all rebuild the schedules through AgendaReminders.restore.
 */
package com.gallavex.worldcalendars;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {
        String action = intent.getAction();
        if (AgendaReminders.dismiss(context,intent)) return;
        if (AgendaAlarmService.STOP.equals(action)) {
            AgendaAlarmService.stop(context,intent.getStringExtra("session"));
            return;
        }
        if (AgendaReminders.TEST_CLOCK.equals(action)) {
            long due = intent.getLongExtra("dueAt",0);
            long lateness = System.currentTimeMillis() - due;
            // A missing dueAt reads as 0, and an early delivery is ignored. For example, a
            // broadcast 4 minutes late runs the test, while one 6 minutes late only reports the
            // late fallback if the full-screen display fired.
            if (due <= 0 || lateness < 0) return;
            boolean fullScreen = AlarmDisplayReport.fired(context,due,true);
            if (lateness < 5 * 60 * 1000) AgendaAlarmService.timedTest(context);
            else if (fullScreen) AlarmDisplayReport.fallback(context,"late");
            return;
        }
        boolean fired = AgendaReminders.FIRE.equals(action)
                || AgendaReminders.FIRE_CLOCK.equals(action);
        if (fired || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) {
            // goAsync keeps the broadcast alive until restore calls finish. The application
            // context is passed because it outlives this receiver.
            PendingResult result = goAsync();
            Context application = context.getApplicationContext();
            AgendaReminders.restore(application,result::finish,fired);
        }
    }
}
