package com.gallavex.worldcalendars;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands posted and dismissed reminder notices to each open reader card. Every open inbox is kept
 * in a process-wide registry until close; notices queue while paused and are read with take.
 */
final class AgendaNoticeInbox {
    private static final CopyOnWriteArrayList<AgendaNoticeInbox> OPEN = new CopyOnWriteArrayList<>();
    private final ArrayDeque<String> notices = new ArrayDeque<>();
    private final Runnable arrived;

    AgendaNoticeInbox(Runnable arrived) {
        this.arrived = arrived;
        OPEN.add(this);
    }

    void resume() {
    }

    /** Notices keep queuing while paused. */
    void pause() {
    }

    void close() {
        OPEN.remove(this);
        synchronized (notices) {
            notices.clear();
        }
    }

    /** The oldest notice as JSON, or "" when none waits. */
    String take() {
        synchronized (notices) {
            String next = notices.poll();
            return next == null ? "" : next;
        }
    }

    static void posted(Context context, String id, String day, String title, String time,
                       String accent, boolean test) {
        deliver("preview", id, day, test, title, time, accent);
    }

    static void dismissed(String id, String day, boolean test) {
        deliver("dismissed", id, day, test, null, null, null);
    }

    /** A null title, time or colour leaves its key out. */
    private static void deliver(String kind, String id, String day, boolean test, String title,
                                String time, String accent) {
        String json;
        try {
            json = new JSONObject().put("kind", kind).put("id", id).put("day", day)
                    .put("test", test).put("title", title).put("time", time)
                    .put("color", accent).toString();
        } catch (JSONException impossible) {
            return;
        }
        for (AgendaNoticeInbox inbox : OPEN) {
            synchronized (inbox.notices) {
                inbox.notices.add(json);
            }
            inbox.arrived.run();
        }
    }
}
