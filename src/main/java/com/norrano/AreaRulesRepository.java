/*
 * Keeps indoor area rules in a local SQLite store reached through InfotelRulesDatabase. The store
 * holds area names with their polygon points, red-zone flags, app-wide alarm, vibration and
 * GPS-fallback switches, alarm definitions, and metadata such as the site id. Each read opens a
 * fresh helper and connection and closes them with try-with-resources, so no connection is held
 * between calls. applyRemoteRules rebuilds the area, point and alarm tables from a JSON payload in
 * one transaction, and the getters then read what it stored. When the areas table is empty,
 * getAreas and the methods built on it use IndoorAreas.defaultAreas instead.
 */
package com.norrano;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AreaRulesRepository {

    private AreaRulesRepository() {
    }

    /**
     * Returns areas in sort_order, each with its points loaded by getPoints over this same open
     * connection while the outer cursor is still open. An area row with no stored points comes
     * back with an empty point list.
     */
    static List<IndoorArea> getAreas(Context context) {
        try (
                InfotelRulesDatabase database = new InfotelRulesDatabase(context);
                SQLiteDatabase db = database.getReadableDatabase();
                Cursor cursor = db.query(
                        "areas",
                        new String[] {"name"},
                        null,
                        null,
                        null,
                        null,
                        "sort_order ASC")
        ) {
            List<IndoorArea> areas = new ArrayList<>();
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                areas.add(new IndoorArea(name, getPoints(db, name)));
            }

            // Fall back to the built-in areas when no rules have been stored yet
            if (areas.isEmpty()) {
                return IndoorAreas.defaultAreas();
            }
            return areas;
        }
    }

    /**
     * Reloads every area on each call and passes that list to IndoorAreas.find; the list is the
     * default areas when none are stored.
     */
    static IndoorArea findArea(Context context, double x, double y) {
        return IndoorAreas.find(getAreas(context), x, y);
    }

    /**
     * Names come out in getAreas order, so with an empty table they are the default area names.
     */
    static String[] getAreaNames(Context context) {
        List<IndoorArea> areas = getAreas(context);
        String[] names = new String[areas.size()];
        for (int i = 0; i < areas.size(); i++) {
            names[i] = areas.get(i).name;
        }
        return names;
    }

    /**
     * Reads only the areas table, so default areas used by getAreas when the table is empty are
     * never red here. The HashSet keeps no order.
     */
    static Set<String> getRedAreas(Context context) {
        try (
                InfotelRulesDatabase database = new InfotelRulesDatabase(context);
                SQLiteDatabase db = database.getReadableDatabase();
                Cursor cursor = db.query(
                        "areas",
                        new String[] {"name"},
                        "red_zone = 1",
                        null,
                        null,
                        null,
                        "sort_order ASC")
        ) {
            Set<String> redAreas = new HashSet<>();
            while (cursor.moveToNext()) {
                redAreas.add(cursor.getString(0));
            }
            return redAreas;
        }
    }

    static boolean isRedArea(Context context, String areaName) {
        // A null name returns false without opening the database; otherwise the whole red set is
        // reloaded for this one lookup.
        return areaName != null && getRedAreas(context).contains(areaName);
    }

    /**
     * Blank or null names are ignored. The update touches only an existing row with that exact
     * name, so an unknown name inserts nothing. A later applyRemoteRules deletes the row and
     * rewrites the flag from its payload.
     */
    static void setRedArea(Context context, String areaName, boolean red) {
        if (areaName == null || areaName.trim().isEmpty()) {
            return;
        }

        try (
                InfotelRulesDatabase database = new InfotelRulesDatabase(context);
                SQLiteDatabase db = database.getWritableDatabase()
        ) {
            ContentValues values = new ContentValues();
            values.put("red_zone", red ? 1 : 0);
            db.update(
                    "areas",
                    values,
                    "name = ?",
                    new String[] {areaName});
        }
    }

    /**
     * All three switches read app_rules and count as on when their row is missing.
     */
    static boolean isAlarmEnabled(Context context) {
        return isAppRuleEnabled(context, "alarm_enabled", true);
    }

    static boolean isVibrationEnabled(Context context) {
        return isAppRuleEnabled(context, "vibration_enabled", true);
    }

    static boolean isGpsFallbackEnabled(Context context) {
        return isAppRuleEnabled(context, "gps_fallback_enabled", true);
    }

    /**
     * Falls back to 4 when the metadata row is missing, blank or not a plain integer. "12" gives
     * 12, but " 12" passes the blank check and then makes Integer.parseInt throw, so it also gives
     * 4.
     */
    static int getSiteId(Context context) {
        String siteId = getMetadata(context, "site_id");
        if (siteId == null || siteId.trim().isEmpty()) {
            return 4;
        }

        try {
            return Integer.parseInt(siteId);
        } catch (NumberFormatException exception) {
            return 4;
        }
    }

    /**
     * A null payload or a missing or empty areas array leaves stored rules as they are. Otherwise
     * all writes share one transaction. If an element of areas is not an object, getJSONObject
     * throws JSONException, setTransactionSuccessful is never reached, and endTransaction rolls
     * back the deletes too.
     */
    static void applyRemoteRules(Context context, JSONObject payload) throws JSONException {
        if (payload == null) {
            return;
        }

        JSONArray areas = payload.optJSONArray("areas");
        if (areas == null || areas.length() == 0) {
            return;
        }

        // Read before the transaction opens: getSiteId uses its own connection, which would wait
        // on this transaction's lock.
        int storedSiteId = getSiteId(context);
        try (
                InfotelRulesDatabase database = new InfotelRulesDatabase(context);
                SQLiteDatabase db = database.getWritableDatabase()
        ) {
            db.beginTransaction();
            try {
                // The remote payload replaces all stored areas, points and alarms
                db.delete("area_points", null, null);
                db.delete("areas", null, null);
                // app_rules and metadata are not cleared here; they are overwritten key by key
                // below, so a payload without a rules object keeps the previous switches.
                db.delete("alarms", null, null);

                for (int i = 0; i < areas.length(); i++) {
                    JSONObject areaJson = areas.getJSONObject(i);
                    // "name" wins over "areaName"; entries with neither, or with only whitespace,
                    // are skipped.
                    String areaName = areaJson.optString("name", areaJson.optString("areaName", ""));
                    if (areaName.trim().isEmpty()) {
                        continue;
                    }

                    JSONArray polygon = areaJson.optJSONArray("polygon");
                    if (polygon == null) {
                        polygon = areaJson.optJSONArray("areaPolygon");
                    }
                    // A missing polygon, or one with fewer than three entries, skips the whole
                    // area. The check counts raw entries, so an area can still end up with fewer
                    // than three stored points if points are skipped below.
                    if (polygon == null || polygon.length() < 3) {
                        continue;
                    }

                    ContentValues areaValues = new ContentValues();
                    areaValues.put("name", areaName);
                    // This is the JSON index, not a running count, so skipped entries leave gaps:
                    // with entry 1 skipped, entries 0 and 2 get 0 and 2, which still sort
                    // correctly.
                    areaValues.put("sort_order", i);
                    // "redZone" wins, then "red_zone", then false. The per-area switches below
                    // default to on and are stored in the areas table, apart from app_rules.
                    areaValues.put(
                            "red_zone",
                            areaJson.optBoolean("redZone", areaJson.optBoolean("red_zone", false)) ? 1 : 0);
                    areaValues.put(
                            "alarm_enabled",
                            areaJson.optBoolean("alarmEnabled", true) ? 1 : 0);
                    areaValues.put(
                            "vibration_enabled",
                            areaJson.optBoolean("vibrationEnabled", true) ? 1 : 0);
                    areaValues.put(
                            "gps_fallback_enabled",
                            areaJson.optBoolean("gpsFallbackEnabled", true) ? 1 : 0);
                    db.insertWithOnConflict(
                            "areas",
                            null,
                            areaValues,
                            SQLiteDatabase.CONFLICT_REPLACE);

                    for (int pointIndex = 0; pointIndex < polygon.length(); pointIndex++) {
                        JSONArray point = polygon.optJSONArray(pointIndex);
                        if (point == null || point.length() < 2) {
                            continue;
                        }

                        ContentValues pointValues = new ContentValues();
                        pointValues.put("area_name", areaName);
                        // This also keeps the JSON position, so a skipped point leaves a gap that
                        // point_index ordering tolerates. optDouble yields NaN for a missing or
                        // non-numeric coordinate.
                        pointValues.put("point_index", pointIndex);
                        pointValues.put("x", point.optDouble(0));
                        pointValues.put("y", point.optDouble(1));
                        db.insertWithOnConflict(
                                "area_points",
                                null,
                                pointValues,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                JSONObject rules = payload.optJSONObject("rules");
                if (rules != null) {
                    // Keys missing from the rules object are written as enabled.
                    upsertAppRule(db, "alarm_enabled", rules.optBoolean("alarmEnabled", true));
                    upsertAppRule(db, "vibration_enabled", rules.optBoolean("vibrationEnabled", true));
                    upsertAppRule(db, "gps_fallback_enabled", rules.optBoolean("gpsFallbackEnabled", true));
                }

                JSONArray alarms = payload.optJSONArray("alarms");
                if (alarms != null) {
                    for (int alarmIndex = 0; alarmIndex < alarms.length(); alarmIndex++) {
                        JSONObject alarmJson = alarms.optJSONObject(alarmIndex);
                        if (alarmJson == null) {
                            continue;
                        }

                        ContentValues alarmValues = new ContentValues();
                        // Prefers "alarmId", then "id", then the 1-based position, so a third
                        // entry with neither key gets 3. The text fields likewise take the first
                        // key found and otherwise default to an empty string.
                        int alarmId = alarmJson.optInt("alarmId", alarmJson.optInt("id", alarmIndex + 1));
                        String type = alarmJson.optString("type", alarmJson.optString("alarmType", ""));
                        String areaName = alarmJson.optString("areaName", "");
                        String message = alarmJson.optString("message", alarmJson.optString("alarmMessage", ""));
                        String severity = alarmJson.optString("severity", alarmJson.optString("alarmSeverity", ""));
                        JSONObject params = alarmJson.optJSONObject("params");
                        // A params object is stored as its JSON text; otherwise the "alarmParams"
                        // string is stored, or an empty string.
                        String paramsJson = params == null
                                ? alarmJson.optString("alarmParams", "")
                                : params.toString();

                        alarmValues.put("alarm_id", alarmId);
                        alarmValues.put("alarm_type", type);
                        alarmValues.put("area_name", areaName);
                        alarmValues.put("message", message);
                        alarmValues.put("severity", severity);
                        alarmValues.put("params_json", paramsJson);
                        db.insertWithOnConflict(
                                "alarms",
                                null,
                                alarmValues,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                // A missing siteId keeps the id read before the transaction, which is itself 4
                // when none was stored.
                upsertMetadata(db, "site_id", String.valueOf(payload.optInt("siteId", storedSiteId)));
                // Without a version, the current time in milliseconds is stored as text.
                upsertMetadata(db, "rules_version", payload.optString("version", String.valueOf(System.currentTimeMillis())));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Uses the first matching row. Only a stored 1 is true, so 0 or any other integer is false;
     * the default applies only when no row exists.
     */
    private static boolean isAppRuleEnabled(Context context, String key, boolean defaultValue) {
        try (
                InfotelRulesDatabase database = new InfotelRulesDatabase(context);
                SQLiteDatabase db = database.getReadableDatabase();
                Cursor cursor = db.query(
                        "app_rules",
                        new String[] {"enabled"},
                        "rule_key = ?",
                        new String[] {key},
                        null,
                        null,
                        null)
        ) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) == 1;
            }
            return defaultValue;
        }
    }

    /**
     * Returns the first matching value as text, or null when the key has no row.
     */
    private static String getMetadata(Context context, String key) {
        try (
                InfotelRulesDatabase database = new InfotelRulesDatabase(context);
                SQLiteDatabase db = database.getReadableDatabase();
                Cursor cursor = db.query(
                        "metadata",
                        new String[] {"rule_value"},
                        "rule_key = ?",
                        new String[] {key},
                        null,
                        null,
                        null)
        ) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Uses the caller's connection so the write joins its open transaction. With CONFLICT_REPLACE,
     * a row that breaks a uniqueness constraint replaces the old row instead of failing.
     */
    private static void upsertAppRule(SQLiteDatabase db, String key, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("rule_key", key);
        values.put("enabled", enabled ? 1 : 0);
        db.insertWithOnConflict(
                "app_rules",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void upsertMetadata(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("rule_key", key);
        values.put("rule_value", value);
        db.insertWithOnConflict(
                "metadata",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Points come back in point_index order, not in insertion order.
     */
    private static List<IndoorPoint> getPoints(SQLiteDatabase db, String areaName) {
        try (
                Cursor cursor = db.query(
                        "area_points",
                        new String[] {"x", "y"},
                        "area_name = ?",
                        new String[] {areaName},
                        null,
                        null,
                        "point_index ASC")
        ) {
            List<IndoorPoint> points = new ArrayList<>();
            while (cursor.moveToNext()) {
                points.add(new IndoorPoint(cursor.getDouble(0), cursor.getDouble(1)));
            }
            return points;
        }
    }
}
