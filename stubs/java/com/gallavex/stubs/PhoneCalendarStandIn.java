/*
 * Stand-in for the phone's calendar provider, which Robolectric does not have: a ContentProvider
 * for the com.android.calendar authority, backed by SQLite, with the Calendars and Events columns
 * that the app reads and writes. Queries, inserts, updates and deletes take the callers'
 * selections as SQL, and applyBatch runs in one transaction, so a failed assertion leaves nothing
 * written, as on a phone. The start command and the tests register it with writable calendars.
 */
package com.gallavex.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;

import org.robolectric.Robolectric;

public final class PhoneCalendarStandIn extends ContentProvider {
    private SQLiteOpenHelper store;

    /** Registers the provider for the calendar authority and adds a writable calendar per name. */
    public static PhoneCalendarStandIn install(String... names) {
        PhoneCalendarStandIn provider = Robolectric.buildContentProvider(PhoneCalendarStandIn.class)
                .create(CalendarContract.AUTHORITY).get();
        for (String name : names) {
            ContentValues calendar = new ContentValues();
            calendar.put("calendar_displayName", name);
            calendar.put("name", name);
            calendar.put("account_name", "phone");
            calendar.put("account_type", "LOCAL");
            calendar.put("calendar_access_level", 700);
            provider.insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        }
        return provider;
    }

    @Override public boolean onCreate() {
        store = new SQLiteOpenHelper(getContext(), "phone-calendar.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                        + " account_name TEXT, account_type TEXT, name TEXT, visible INTEGER DEFAULT 1,"
                        + " sync_events INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, calendar_access_level INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " allDay INTEGER, eventTimezone TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                        + " rrule TEXT, rdate TEXT, uid2445 TEXT, customAppUri TEXT, original_id INTEGER,"
                        + " original_sync_id TEXT, deleted INTEGER DEFAULT 0)");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        };
        return true;
    }

    /** The table a URI names, and the row's selection when it ends in an id. */
    private static String table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!first.equals("calendars") && !first.equals("events")) {
            throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
        return first;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        String row = "_id=" + ContentUris.parseId(uri);
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return store.getReadableDatabase().query(table(uri), projection, where(uri, selection), args, null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = store.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return store.getWritableDatabase().update(table(uri), values, where(uri, selection), args);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return store.getWritableDatabase().delete(table(uri), where(uri, selection), args);
    }

    @Override public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override public String getType(Uri uri) {
        return null;
    }
}
