/*
 * Writes rows into two tables, events and recordings, of the SQLite database recorder.db. Each
 * insert opens it through a new helper and closes it right after. logEvent wraps its insert in a
 * Single, so nothing is written until that Single is subscribed to, and each subscription writes a
 * new row. addRecording writes at once on the calling thread. Both paths go through insert, which
 * throws if SQLite rejects the row.
 */
package repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Callable;

import io.reactivex.Single;
import models.EventLog;

/**
 * Keeps the app's events and recordings in its own SQLite database.
 */
public class EventRepository {

    public static final String DATABASE = "recorder.db";
    /**
     * Created eagerly and shared; the class keeps no per-instance state.
     */
    private static final EventRepository INSTANCE = new EventRepository();

    public static EventRepository getInstance() {
        return INSTANCE;
    }

    /** Stores the event with the current time and emits it as stored. */
    public Single<EventLog> logEvent(Context context, final String name) {
        // The application context is kept instead of the caller's context, because the deferred
        // callable holds it until subscription.
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<EventLog>() {
            @Override
            public EventLog call() {
                // The time is taken when the callable runs, at subscription rather than when
                // logEvent is called. The same value goes into both the row and the returned
                // EventLog.
                long time = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("time", time);
                // insert returns the new row's _id, which becomes the EventLog's id.
                return new EventLog(insert(appContext, "events", values), name, time);
            }
        });
    }

    public void addRecording(Context context, int type, String path, String mode) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("path", path);
        values.put("mode", mode);
        values.put("time", System.currentTimeMillis());
        insert(context, "recordings", values);
    }

    private long insert(Context context, String table, ContentValues values) {
        // A new helper is made for each call; closing it in finally releases the database even
        // when insertOrThrow throws.
        Helper helper = new Helper(context);
        try {
            return helper.getWritableDatabase().insertOrThrow(table, null, values);
        } finally {
            helper.close();
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Version 1: onCreate builds both tables on the first open, and onUpgrade does
            // nothing.
            super(context, DATABASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // With AUTOINCREMENT, SQLite gives each row a growing _id that is not reused after
            // deletes.
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, time INTEGER)");
            db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, path TEXT,"
                    + " mode TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
