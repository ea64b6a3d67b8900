/*
 * Keeps one device UUID per preferences file. The constructor looks for a stored value first. Only
 * when none is stored does it derive a UUID and save it, so every later instance returns the same
 * value from getUuid.
 */
package com.wireguard.mega.uuid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One stable UUID for this device: made once (from ANDROID_ID when there is one, else at random)
 * and kept in the preferences.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            // A stored value is parsed back as is; UUID.fromString throws IllegalArgumentException
            // if the stored text is not in UUID form.
            uuid = UUID.fromString(id);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes gives a version-3 UUID from the ANDROID_ID bytes, so the same
            // ANDROID_ID always yields the same UUID even after the preferences are wiped. A null
            // or empty id falls back to a random UUID that lasts only as long as the stored copy.
            uuid = androidId != null && !androidId.isEmpty()
                    ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                    : UUID.randomUUID();
            // apply writes to disk asynchronously, but SharedPreferences updates its in-memory
            // copy at once, so a second factory in this process already reads the saved value.
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
        }
    }

    public UUID getUuid() {
        return uuid;
    }
}
