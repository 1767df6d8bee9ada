/*
 * Shows a full-screen cover for the alerts that AgendaAlarmService holds for one session, in
 * either a day lane (RingingEventCard, top-aligned) or a standby over-lock lane (StandbyAlarmCard,
 * centered). onCreate and onNewIntent check that the intent's overLock extra matches
 * standbyEntry() and that the session has alerts; otherwise the launch is rejected or ignored.
 * refresh() makes every display decision and runs after resume, focus gain, screen broadcasts and
 * service changes; it shows events or the private view, or closes the cover when alerts run out or
 * over-lock settings lapse. The flags overLock, resumed, hadDetails and drawnSession are shared
 * between the activity, the screen receiver and CardHost.
 */
package com.gallavex.worldcalendars;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Full-screen alarm cover for the awake device and the separate standby
 * (over-lock) lane. Event details are redacted whenever the cover is not
 * focused and resumed, and on a hidden device unless details are allowed.
 */
public class EventAlarmActivity extends LocalizedActivity {

    /**
     * Light scrim, used only while the day card is shown on a device that is not hidden;
     * STANDBY_BG is used in every other case.
     */
    private static final int UNLOCKED_SCRIM = 0x30000000;
    private static final int STANDBY_BG = 0xff171017;
    private CardHost host;
    private RingingEventCard dayCard;
    private StandbyAlarmCard standbyCard;
    private String session;
    /**
     * Last session that CardHost reported as drawn; while it differs from session, refresh()
     * invalidates the host so that a new draw reports the current session.
     */
    private String drawnSession;
    /**
     * resumed is true only between onResume and onPause; registered records whether onStart
     * registered the receiver; hadDetails becomes true once event details have been shown.
     */
    private boolean overLock, resumed, registered, hadDetails;

    /**
     * Kept as one instance because observe and unobserve must receive the same Runnable.
     */
    private final Runnable changed = this::refresh;
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (host != null) host.setBackgroundColor(STANDBY_BG);
                // Returns before refresh so that details are not redrawn after the screen goes
                // off.
                redact();
                return;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)
                    && !deviceHidden() && overLock) {
                // Once the user unlocks an interactive device, the over-lock window mode is
                // dropped; the standby card stays, but refresh then treats the cover as unlocked.
                overLock = false;
                setLockWindow(false);
            }
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep alert contents out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Touches outside the window do not dismiss the alarm.
        setFinishOnTouchOutside(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        Intent launch = getIntent();
        boolean standby = standbyEntry();
        // Rejects a launch whose overLock extra differs from this entry point's lane, or a standby
        // launch that the settings do not allow; standbyEntry() returns false here, so an intent
        // with overLock=true is rejected.
        if (standby != launch.getBooleanExtra("overLock", false)
                || (standby && !eligibleLockedLaunch())) {
            rejectLaunch();
            return;
        }
        session = launch.getStringExtra("session");
        if (AgendaAlarmService.alertsFor(session).isEmpty()) {
            rejectLaunch();
            return;
        }
        // The standby session is acknowledged to the service and reported before the cover is
        // built.
        if (standby) acceptStandbySession(session);
        overLock = standby;
        setLockWindow(standby);
        buildCover(overLock);
    }

    private void rejectLaunch() {
        // Clears the lock-screen window modes first, so a rejected launch does not keep showing
        // over the keyguard or turning the screen on.
        setLockWindow(false);
        finish();
    }

    /** Whether this entry point serves the standby (over-lock) lane. */
    boolean standbyEntry() {
        // Returns false here, so this class serves only the day lane unless it is overridden.
        return false;
    }

    private void acceptStandbySession(String sessionId) {
        AgendaAlarmService.standbyCoverAccepted(sessionId);
        AlarmDisplayReport.accepted(this, sessionId);
    }

    private boolean eligibleLockedLaunch() {
        // Both settings must be on; refresh re-checks this and closes an over-lock cover if either
        // one turns off.
        return AlarmPresentationSettings.enabled(this)
                && AlarmPresentationSettings.allowed(this);
    }

    private boolean deviceHidden() {
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        PowerManager power = getSystemService(PowerManager.class);
        // A missing system service counts as hidden, so details fall back to being redacted.
        return keyguard == null || power == null
                || keyguard.isKeyguardLocked() || !power.isInteractive();
    }

    private void setLockWindow(boolean enabled) {
        // On API 27 and later the activity methods are used; older releases set or clear the
        // equivalent window flags. Both modes always change together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(enabled);
            setTurnScreenOn(enabled);
        } else if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean standby = intent.getBooleanExtra("overLock", false);
        // Uses the same checks as onCreate, but an invalid intent is ignored and the current
        // session keeps running.
        if (standby != standbyEntry() || (standby && !eligibleLockedLaunch())) return;
        String next = intent.getStringExtra("session");
        if (AgendaAlarmService.alertsFor(next).isEmpty()) return;
        if (standby) acceptStandbySession(next);
        setIntent(intent);
        session = next;
        // A standby request that arrives after the day cover has shown details redacts the cover,
        // then recreates it; onCreate then reads the new intent and builds a standby card.
        if (standby && !overLock && hadDetails) {
            // Details were shown on the day cover; rebuild it as a standby cover.
            redact();
            recreate();
            return;
        }
        overLock = standby;
        setLockWindow(standby);
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A null host means onCreate rejected the launch, so nothing is registered.
        if (host == null || isFinishing()) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, registration must state whether the receiver is exported.
            registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screen, filter);
        }
        registered = true;
        AgendaAlarmService.observe(changed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refresh();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Keep-screen-on is only held while the cover is resumed, and the cover is redacted before
        // pausing.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        redact();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The guard matters because onStart can skip registration, and unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        if (registered) {
            AgendaAlarmService.unobserve(changed);
            unregisterReceiver(screen);
            registered = false;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example to the notification shade, redacts at once.
        if (hasFocus) refresh();
        else redact();
    }

    private void refresh() {
        if (isFinishing() || host == null) return;
        // An over-lock cover closes itself as soon as its settings stop allowing it.
        if (overLock && !eligibleLockedLaunch()) { finishCover(); return; }
        List<AgendaAlarmService.Alert> ringing =
                AgendaAlarmService.alertsFor(session);
        if (ringing.isEmpty()) { finishCover(); return; }
        boolean hidden = deviceHidden();
        // The background is updated even when the cover is not resumed, so a paused cover still
        // switches to STANDBY_BG once the device becomes hidden.
        host.setBackgroundColor(standbyCard == null && !hidden
                ? UNLOCKED_SCRIM : STANDBY_BG);
        if (!resumed) {
            redact();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Details need focus, and then either a visible device outside over-lock mode or over-lock
        // mode with showDetails. For example, a day cover on a locked phone gets
        // acceptedLocked=true and authenticated=false, so it is redacted.
        boolean acceptedLocked = overLock || hidden;
        boolean authenticated = overLock
                && AlarmPresentationSettings.showDetails(this);
        // Forces a draw so that CardHost reports a newly adopted standby session.
        if (standbyCard != null && hasWindowFocus()
                && !session.equals(drawnSession)) {
            host.invalidate();
        }
        if (!hasWindowFocus() || (acceptedLocked && !authenticated)) {
            redact();
        } else {
            hadDetails = true;
            if (standbyCard != null) standbyCard.showEvents(ringing);
            else dayCard.showEvents(ringing);
        }
    }

    private void redact() {
        // Safe to call on both cards, because buildCover creates only one of them.
        if (standbyCard != null) standbyCard.showPrivate();
        if (dayCard != null) dayCard.showPrivate();
    }

    private void finishCover() {
        redact();
        setLockWindow(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // finishAndRemoveTask also drops the cover from recents; the isFinishing guard stops a
        // second finish.
        if (!isFinishing()) finishAndRemoveTask();
    }

    /** Stops the session's alarm, opens the follow-up screen and closes the cover. */
    private void stopAlarm() {
        // A repeated tap after the cover has begun finishing does nothing.
        if (isFinishing()) return;
        AlarmStopNavigation.stopAndOpen(this, session);
        finishCover();
    }

    private void buildCover(boolean standby) {
        host = new CardHost(this, standby);
        LocalFiles.insets(host);
        // The initial background follows the same rule as refresh: a standby cover or a hidden
        // device gets STANDBY_BG.
        host.setBackgroundColor(standby || deviceHidden()
                ? STANDBY_BG : UNLOCKED_SCRIM);
        if (standby) {
            standbyCard = new StandbyAlarmCard(this, this::stopAlarm);
            host.addView(standbyCard, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            dayCard = new RingingEventCard(this, this::stopAlarm);
            host.addView(dayCard, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        setContentView(host);
    }

    /**
     * Root view that reports the first focused, resumed draw of each standby session and sizes its
     * single card from the available space.
     */
    private final class CardHost extends FrameLayout {
        private final boolean standby;

        CardHost(Context context, boolean standby) {
            super(context);
            this.standby = standby;
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // drawnSession is set before the report is posted, so redraws of the same session do
            // not report it again. The session is also captured in a local so the posted report
            // keeps that value.
            if (standby && resumed && !isFinishing() && EventAlarmActivity.this.hasWindowFocus()
                    && !session.equals(drawnSession)) {
                String reported = EventAlarmActivity.this.session;
                drawnSession = reported;
                post(() -> AlarmDisplayReport.drawn(EventAlarmActivity.this, reported));
            }
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Available space is the measure size minus padding; the card's layout params are set
            // from it before super.onMeasure measures the child.
            int width = View.MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight();
            int height = View.MeasureSpec.getSize(heightMeasureSpec)
                    - getPaddingTop() - getPaddingBottom();
            LayoutParams params = (LayoutParams)
                    getChildAt(0).getLayoutParams();
            if (standby) {
                params.width = StandbyAlarmCard.widthPx(getContext(), width);
                params.height = StandbyAlarmCard.heightPx(getContext(), height);
            } else {
                params.width = RingingEventCard.widthPx(getContext(), width);
                params.topMargin = RingingEventCard.topMarginPx(getContext(), height);
                // Adds a 6 dp bottom margin rounded to pixels; for example, a density of 2.75
                // gives 16.5, which rounds to 17 px.
                params.bottomMargin = Math.round(6 * getResources()
                        .getDisplayMetrics().density);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
