/*
 * Keeps a persistent queue of telemetry payloads in its own SQLite file until they are sent.
 * Callers enqueue events and read an oldest-first batch. They then report each row by id: markSent
 * deletes it, and markFailed keeps it with the error and a higher attempt count. A failed row
 * stays queued and comes back in later batches, and countPending counts every stored row.
 */
package com.norrano;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class TelemetryQueueStore extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "infotel_telemetry_queue.db";
  private static final int DATABASE_VERSION = 1;
  private static final String TABLE_EVENTS = "telemetry_events";

  private static final String COL_ID = "id";
  private static final String COL_EVENT_ID = "event_id";
  private static final String COL_PAYLOAD = "payload";
  private static final String COL_CREATED_AT = "created_at";
  private static final String COL_ATTEMPTS = "attempts";
  private static final String COL_LAST_ERROR = "last_error";

  TelemetryQueueStore(Context context) {
    super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
      "CREATE TABLE " + TABLE_EVENTS + " (" +
        COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        COL_EVENT_ID + " TEXT NOT NULL UNIQUE," +
        COL_PAYLOAD + " TEXT NOT NULL," +
        COL_CREATED_AT + " INTEGER NOT NULL," +
        COL_ATTEMPTS + " INTEGER NOT NULL DEFAULT 0," +
        COL_LAST_ERROR + " TEXT" +
      ")"
    );
    // The created_at index supports the oldest-first read in oldestPending.
    db.execSQL("CREATE INDEX idx_telemetry_created_at ON " + TABLE_EVENTS + "(" + COL_CREATED_AT + ")");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // An upgrade drops the table, losing every event that has not been sent.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
    onCreate(db);
  }

  void enqueue(String eventId, String payload) {
    ContentValues row = new ContentValues();
    row.put(COL_EVENT_ID, eventId);
    row.put(COL_PAYLOAD, payload);
    row.put(COL_CREATED_AT, System.currentTimeMillis());
    // CONFLICT_IGNORE makes a duplicate eventId a silent no-op, so the first payload and timestamp
    // are kept.
    getWritableDatabase().insertWithOnConflict(TABLE_EVENTS, null, row, SQLiteDatabase.CONFLICT_IGNORE);
  }

  List<QueuedTelemetry> oldestPending(int limit) {
    List<QueuedTelemetry> result = new ArrayList<>();
    // There is no filter on attempts, so failed rows come back in their original place. The limit
    // becomes SQLite's LIMIT, where 0 returns nothing.
    try (Cursor cursor = getReadableDatabase().query(
      TABLE_EVENTS,
      new String[] { COL_ID, COL_EVENT_ID, COL_PAYLOAD, COL_ATTEMPTS },
      null,
      null,
      null,
      null,
      COL_CREATED_AT + " ASC",
      String.valueOf(limit)
    )) {
      while (cursor.moveToNext()) {
        result.add(new QueuedTelemetry(
          cursor.getLong(0),
          cursor.getString(1),
          cursor.getString(2),
          cursor.getInt(3)
        ));
      }
    }
    return result;
  }

  void markSent(long id) {
    getWritableDatabase().delete(TABLE_EVENTS, COL_ID + "=?", new String[] { String.valueOf(id) });
  }

  void markFailed(long id, String error) {
    ContentValues values = new ContentValues();
    // A null error is stored as an empty string.
    values.put(COL_LAST_ERROR, error == null ? "" : error);
    getWritableDatabase().update(
      TABLE_EVENTS,
      values,
      COL_ID + "=?",
      new String[] { String.valueOf(id) }
    );
    // The increment runs in SQL and needs no prior read, so attempts 2 becomes 3. It is a separate
    // statement from the error update above.
    getWritableDatabase().execSQL(
      "UPDATE " + TABLE_EVENTS + " SET " + COL_ATTEMPTS + "=" + COL_ATTEMPTS + "+1 WHERE " + COL_ID + "=?",
      new Object[] { id }
    );
  }

  int countPending() {
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_EVENTS, null)) {
      // Counts every row, failed ones included, and returns 0 if the cursor is empty.
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    }
  }

  /**
   * Snapshot of one row as read. attempts does not follow later markFailed calls, and id is the
   * value to pass to markSent or markFailed.
   */
  static final class QueuedTelemetry {
    final long id;
    final String eventId;
    final String payload;
    final int attempts;

    QueuedTelemetry(long id, String eventId, String payload, int attempts) {
      this.id = id;
      this.eventId = eventId;
      this.payload = payload;
      this.attempts = attempts;
    }
  }
}
