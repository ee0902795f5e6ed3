/*
 * Creates and seeds the local SQLite store of area rules. It holds areas with per-area flags,
 * their outline points, app-wide rule switches, alarms and key-value metadata. On first creation
 * it makes every table and fills it from the built-in area list, marking RECEPTION and Entrance as
 * red zones and turning every flag on. Any version change drops all tables and seeds them again,
 * so stored rows do not survive an upgrade.
 */
package com.norrano;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class InfotelRulesDatabase extends SQLiteOpenHelper {

  static final String TABLE_AREAS = "areas";
  static final String TABLE_AREA_POINTS = "area_points";
  static final String TABLE_APP_RULES = "app_rules";
  static final String TABLE_ALARMS = "alarms";
  static final String TABLE_METADATA = "metadata";

  static final String COL_NAME = "name";
  static final String COL_SORT_ORDER = "sort_order";
  static final String COL_RED_ZONE = "red_zone";
  static final String COL_ALARM_ENABLED = "alarm_enabled";
  static final String COL_VIBRATION_ENABLED = "vibration_enabled";
  static final String COL_GPS_FALLBACK_ENABLED = "gps_fallback_enabled";

  static final String COL_AREA_NAME = "area_name";
  static final String COL_POINT_INDEX = "point_index";
  static final String COL_X = "x";
  static final String COL_Y = "y";

  /**
   * COL_KEY is the key column of both app_rules and metadata; COL_VALUE appears only in metadata.
   */
  static final String COL_KEY = "rule_key";
  static final String COL_VALUE = "rule_value";
  static final String COL_ENABLED = "enabled";

  static final String COL_ALARM_ID = "alarm_id";
  static final String COL_ALARM_TYPE = "alarm_type";
  static final String COL_MESSAGE = "message";
  static final String COL_SEVERITY = "severity";
  static final String COL_PARAMS_JSON = "params_json";

  static final String META_RULES_VERSION = "rules_version";
  static final String META_SITE_ID = "site_id";

  private static final String DATABASE_NAME = "infotel_rules.db";
  /**
   * Raising this number triggers onUpgrade, which wipes every table and seeds it again.
   */
  private static final int DATABASE_VERSION = 2;

  /**
   * App-wide rule keys, stored as rows in app_rules. Their strings match the per-area flag column
   * names.
   */
  static final String RULE_ALARM_ENABLED = "alarm_enabled";
  static final String RULE_VIBRATION_ENABLED = "vibration_enabled";
  static final String RULE_GPS_FALLBACK_ENABLED = "gps_fallback_enabled";

  InfotelRulesDatabase(Context context) {
    super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Every call opens its own helper, and the rules sync runs on its own thread. Opening one at a
   * time keeps two first opens from both running onCreate.
   */
  private static final Object OPEN_LOCK = new Object();

  @Override
  public SQLiteDatabase getWritableDatabase() {
    // The lock is static, so it serializes opens across separate helper instances and not only
    // calls on this one.
    synchronized (OPEN_LOCK) {
      return super.getWritableDatabase();
    }
  }

  @Override
  public SQLiteDatabase getReadableDatabase() {
    synchronized (OPEN_LOCK) {
      return super.getReadableDatabase();
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The flags default to 1 and red_zone defaults to 0, so an area inserted without them is
    // enabled and not red.
    db.execSQL(
      "CREATE TABLE " + TABLE_AREAS + " (" +
        COL_NAME + " TEXT PRIMARY KEY," +
        COL_SORT_ORDER + " INTEGER NOT NULL DEFAULT 0," +
        COL_RED_ZONE + " INTEGER NOT NULL DEFAULT 0," +
        COL_ALARM_ENABLED + " INTEGER NOT NULL DEFAULT 1," +
        COL_VIBRATION_ENABLED + " INTEGER NOT NULL DEFAULT 1," +
        COL_GPS_FALLBACK_ENABLED + " INTEGER NOT NULL DEFAULT 1" +
      ")"
    );
    // The composite key allows one row per vertex position of an area, and point_index keeps the
    // outline's order.
    db.execSQL(
      "CREATE TABLE " + TABLE_AREA_POINTS + " (" +
        COL_AREA_NAME + " TEXT NOT NULL," +
        COL_POINT_INDEX + " INTEGER NOT NULL," +
        COL_X + " REAL NOT NULL," +
        COL_Y + " REAL NOT NULL," +
        "PRIMARY KEY (" + COL_AREA_NAME + ", " + COL_POINT_INDEX + ")," +
        "FOREIGN KEY (" + COL_AREA_NAME + ") REFERENCES " + TABLE_AREAS + "(" + COL_NAME + ")" +
      ")"
    );
    db.execSQL(
      "CREATE TABLE " + TABLE_APP_RULES + " (" +
        COL_KEY + " TEXT PRIMARY KEY," +
        COL_ENABLED + " INTEGER NOT NULL DEFAULT 1" +
      ")"
    );
    // Declaring alarm_id as INTEGER PRIMARY KEY makes it SQLite's rowid, so an insert without an
    // id gets one assigned.
    db.execSQL(
      "CREATE TABLE " + TABLE_ALARMS + " (" +
        COL_ALARM_ID + " INTEGER PRIMARY KEY," +
        COL_ALARM_TYPE + " TEXT," +
        COL_AREA_NAME + " TEXT," +
        COL_MESSAGE + " TEXT," +
        COL_SEVERITY + " TEXT," +
        COL_PARAMS_JSON + " TEXT" +
      ")"
    );
    db.execSQL(
      "CREATE TABLE " + TABLE_METADATA + " (" +
        COL_KEY + " TEXT PRIMARY KEY," +
        COL_VALUE + " TEXT" +
      ")"
    );
    // Seeding runs only when the file is first created or when onUpgrade rebuilds it.
    seedDefaults(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Points are dropped before areas because area_points references area names.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_AREA_POINTS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_AREAS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_RULES);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_METADATA);
    // Recreating through onCreate also seeds the defaults again, which discards any rules stored
    // since.
    onCreate(db);
  }

  private void seedDefaults(SQLiteDatabase db) {
    // Gives each area its list position as sort_order: CORSI 0, RECEPTION 1, Entrance 2, and so on
    // up to 6.
    int index = 0;
    for (IndoorArea area : IndoorAreas.defaultAreas()) {
      ContentValues areaValues = new ContentValues();
      areaValues.put(COL_NAME, area.name);
      areaValues.put(COL_SORT_ORDER, index++);
      areaValues.put(COL_RED_ZONE, isDefaultRedArea(area.name) ? 1 : 0);
      areaValues.put(COL_ALARM_ENABLED, 1);
      areaValues.put(COL_VIBRATION_ENABLED, 1);
      areaValues.put(COL_GPS_FALLBACK_ENABLED, 1);
      db.insert(TABLE_AREAS, null, areaValues);

      // Every vertex is stored, including the closing copy of the first point. CORSI gets
      // point_index 0 to 4, with row 4 equal to row 0.
      for (int pointIndex = 0; pointIndex < area.points.size(); pointIndex++) {
        IndoorPoint point = area.points.get(pointIndex);
        ContentValues pointValues = new ContentValues();
        pointValues.put(COL_AREA_NAME, area.name);
        pointValues.put(COL_POINT_INDEX, pointIndex);
        pointValues.put(COL_X, point.x);
        pointValues.put(COL_Y, point.y);
        db.insert(TABLE_AREA_POINTS, null, pointValues);
      }
    }
    seedAppRule(db, RULE_ALARM_ENABLED, true);
    seedAppRule(db, RULE_VIBRATION_ENABLED, true);
    seedAppRule(db, RULE_GPS_FALLBACK_ENABLED, true);
  }

  private void seedAppRule(SQLiteDatabase db, String key, boolean enabled) {
    ContentValues values = new ContentValues();
    values.put(COL_KEY, key);
    // Booleans are stored as 1 or 0 because SQLite has no boolean type.
    values.put(COL_ENABLED, enabled ? 1 : 0);
    db.insert(TABLE_APP_RULES, null, values);
  }

  private boolean isDefaultRedArea(String name) {
    // Matches exactly and case-sensitively on the names as they are spelled in the default list.
    return "RECEPTION".equals(name) || "Entrance".equals(name);
  }
}
