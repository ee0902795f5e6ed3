/*
 * Gives the device a stable numeric tag id of up to 12 digits, kept in the metadata table opened
 * through InfotelRulesDatabase. getOrCreateDeviceTagId returns the stored id when it is valid.
 * Otherwise it reuses or creates a seed, stores it, hashes it into a new id with SHA-256 and
 * stores that too. Because the id is derived only from the seed, a rebuilt id comes out the same
 * as long as the seed row survives.
 */
package com.norrano;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class DeviceIdentityStore {
    private static final String META_DEVICE_TAG_ID = "device_tag_id";
    private static final String META_DEVICE_SEED = "device_seed";

    private DeviceIdentityStore() {
    }

    static String getOrCreateDeviceTagId(Context context) {
        // Each call opens its own connection and closes it on both return paths.
        SQLiteDatabase db = new InfotelRulesDatabase(context).getWritableDatabase();
        String existingTagId = readMetadata(db, META_DEVICE_TAG_ID);
        if (isValidNumericTagId(existingTagId)) {
            db.close();
            return existingTagId;
        }

        String seed = readMetadata(db, META_DEVICE_SEED);
        if (seed == null || seed.trim().isEmpty()) {
            seed = createSeed(context);
            writeMetadata(db, META_DEVICE_SEED, seed);
        }

        String tagId = tagIdFromSeed(seed);
        writeMetadata(db, META_DEVICE_TAG_ID, tagId);
        db.close();
        return tagId;
    }

    /**
     * Prefers ANDROID_ID; the random UUID stays stable only because the caller stores it.
     */
    private static String createSeed(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.trim().isEmpty()) {
            return "android:" + androidId.trim();
        }
        return "uuid:" + UUID.randomUUID();
    }

    /**
     * Reads the first 6 digest bytes as a 48-bit number and keeps its last 12 decimal digits,
     * zero-padded: 281474976710655 becomes 474976710655.
     */
    private static String tagIdFromSeed(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            long value = 0L;
            for (int i = 0; i < 6; i++) {
                value = (value << 8) | (digest[i] & 0xffL);
            }
            value = value % 1_000_000_000_000L;
            return String.format(Locale.US, "%012d", value);
        } catch (Exception ignored) {
            long fallback = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
            return String.format(Locale.US, "%012d", Math.abs(fallback) % 1_000_000_000_000L);
        }
    }

    private static boolean isValidNumericTagId(String value) {
        // Accepts 1 to 12 digits, so a stored id without padding is still returned as is.
        return value != null && value.matches("[0-9]{1,12}");
    }

    private static String readMetadata(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.query(
                "metadata",
                new String[]{"rule_value"},
                "rule_key=?",
                new String[]{key},
                null,
                null,
                null
        )) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static void writeMetadata(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("rule_key", key);
        values.put("rule_value", value);
        // CONFLICT_REPLACE turns a write that hits a uniqueness conflict into a replacement of the
        // old row.
        db.insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
