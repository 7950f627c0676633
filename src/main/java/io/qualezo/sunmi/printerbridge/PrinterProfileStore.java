/*
 * Stores printer profiles as JSON strings in a private SharedPreferences file, with one entry per
 * printer and a single default-printer id beside them. Each entry's key is a fixed prefix plus the
 * URL-safe Base64 of its storage id, and each profile carries an alias list so that a printer
 * known under several ids resolves to one entry. resolveProfile first tries the direct key for a
 * requested id, then scans every profile entry for a matching printerId or alias. saveProfile and
 * getProfile both merge aliases through buildAliasArray, and a missing autoConnectOnStartup is
 * treated as true on save, on read and in isAutoConnectEnabled.
 */
package io.qualezo.sunmi.printerbridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterProfileStore {
    private static final String PREFS_NAME = "qualezo_printer_bridge";
    /**
     * Keys built by profileKey start with this prefix, storagePrinterIdFromKey strips it, and
     * resolveProfile's scan ignores every key that lacks it, including the default-printer key.
     */
    private static final String PROFILE_PREFIX = "profile_";
    private static final String DEFAULT_PRINTER_KEY = "default_printer_id";

    private final SharedPreferences preferences;

    public PrinterProfileStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves under the storage id of any profile that already resolves for the incoming id,
     * directly or as an alias, so ids for one printer do not become separate entries; otherwise
     * the incoming id becomes the storage id.
     */
    public void saveProfile(JSONObject profileJson) throws JSONException {
        String incomingPrinterId = profileJson.optString("printerId", "");
        if (incomingPrinterId.isEmpty()) {
            throw new JSONException("Missing profile.printerId");
        }
        // This default is written into the caller's own object before the copy is made, so the
        // caller sees the added field.
        if (!profileJson.has("autoConnectOnStartup")) {
            profileJson.put("autoConnectOnStartup", true);
        }

        // Example: if the entry stored under "A" lists alias "B", saving printerId "B" overwrites
        // the "A" entry with printerId "A" and aliases ["A", "B"], plus any aliases from the old
        // entry or the incoming JSON.
        ResolvedProfile existing = resolveProfile(incomingPrinterId);
        JSONObject toStore = new JSONObject(profileJson.toString());
        String storagePrinterId = existing == null
                ? incomingPrinterId
                : existing.storagePrinterId;
        // printerId is replaced before buildAliasArray reads toStore, so the stored id comes first
        // among the new profile's aliases, while the incoming id is still added through the last
        // argument.
        toStore.put("printerId", storagePrinterId);
        toStore.put(
                "aliases",
                buildAliasArray(
                        existing == null ? null : existing.profile,
                        toStore,
                        storagePrinterId,
                        incomingPrinterId
                )
        );

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(profileKey(storagePrinterId), toStore.toString());
        if (existing != null && !existing.storagePrinterId.equals(storagePrinterId)) {
            editor.remove(profileKey(existing.storagePrinterId));
        }
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a following resolveProfile already sees this entry.
        editor.apply();
    }

    /**
     * Returns a copy, or null when nothing resolves or the stored JSON cannot be copied. The
     * looked-up id is added to the copy's aliases but is not saved.
     */
    public JSONObject getProfile(String printerId) {
        ResolvedProfile profile = resolveProfile(printerId);
        if (profile == null) {
            return null;
        }
        try {
            JSONObject result = new JSONObject(profile.profile.toString());
            if (!result.has("autoConnectOnStartup")) {
                result.put("autoConnectOnStartup", true);
            }
            result.put(
                    "aliases",
                    buildAliasArray(profile.profile, result, profile.storagePrinterId, printerId)
            );
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A printer with no resolvable profile counts as auto-connect enabled.
     */
    public boolean isAutoConnectEnabled(String printerId) {
        JSONObject profile = getProfile(printerId);
        if (profile == null) {
            return true;
        }
        return profile.optBoolean("autoConnectOnStartup", true);
    }

    public void setDefaultPrinterId(String printerId) {
        preferences.edit().putString(DEFAULT_PRINTER_KEY, printerId).apply();
    }

    public void clearDefaultPrinterId() {
        preferences.edit().remove(DEFAULT_PRINTER_KEY).apply();
    }

    public String getDefaultPrinterId() {
        return preferences.getString(DEFAULT_PRINTER_KEY, null);
    }

    /**
     * When nothing resolves, the direct key is still removed; this also clears a direct entry that
     * holds unparseable JSON, which resolveProfile skips.
     */
    public void deleteProfile(String printerId) {
        if (printerId == null || printerId.isEmpty()) {
            return;
        }
        ResolvedProfile profile = resolveProfile(printerId);
        if (profile == null) {
            preferences.edit().remove(profileKey(printerId)).apply();
            return;
        }
        preferences.edit().remove(profileKey(profile.storagePrinterId)).apply();
    }

    /**
     * On a direct hit the requested id is reported as the storage id. In the scan, whichever
     * matching entry the iteration of getAll() reaches first wins, so two entries that share an
     * alias give no fixed choice.
     */
    private ResolvedProfile resolveProfile(String printerId) {
        if (printerId == null || printerId.isEmpty()) {
            return null;
        }

        String direct = preferences.getString(profileKey(printerId), null);
        if (direct != null && !direct.isEmpty()) {
            JSONObject json = parseProfile(direct);
            if (json != null) {
                return new ResolvedProfile(printerId, json);
            }
        }

        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            // Skips the default-printer key and any other non-profile preference.
            if (key == null || !key.startsWith(PROFILE_PREFIX)) {
                continue;
            }
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                continue;
            }
            JSONObject json = parseProfile((String) value);
            if (json == null) {
                continue;
            }
            if (profileContainsAlias(json, printerId)) {
                return new ResolvedProfile(storagePrinterIdFromKey(key), json);
            }
        }

        return null;
    }

    private JSONObject parseProfile(String rawProfile) {
        if (rawProfile == null || rawProfile.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(rawProfile);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Compares exact strings with no trimming, against the profile's printerId first and then each
     * entry in its aliases array.
     */
    private boolean profileContainsAlias(JSONObject profile, String aliasPrinterId) {
        if (aliasPrinterId == null || aliasPrinterId.isEmpty() || profile == null) {
            return false;
        }
        if (aliasPrinterId.equals(profile.optString("printerId", ""))) {
            return true;
        }
        JSONArray aliases = profile.optJSONArray("aliases");
        if (aliases == null) {
            return false;
        }
        for (int i = 0; i < aliases.length(); i++) {
            if (aliasPrinterId.equals(aliases.optString(i, ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The LinkedHashSet drops duplicates and keeps first-seen order: the existing profile's
     * printerId and aliases, then the next profile's, then the storage id, then the incoming id.
     * Example: existing {printerId "A", aliases ["A"]}, next {printerId "A"}, storage "A",
     * incoming "B" gives ["A", "B"].
     */
    private JSONArray buildAliasArray(
            JSONObject existing,
            JSONObject next,
            String storagePrinterId,
            String incomingPrinterId
    ) {
        Set<String> aliases = new LinkedHashSet<>();
        collectAliases(aliases, existing);
        collectAliases(aliases, next);
        addAlias(aliases, storagePrinterId);
        addAlias(aliases, incomingPrinterId);
        JSONArray result = new JSONArray();
        for (String alias : aliases) {
            result.put(alias);
        }
        return result;
    }

    private void collectAliases(Set<String> aliases, JSONObject profile) {
        if (profile == null) {
            return;
        }
        addAlias(aliases, profile.optString("printerId", ""));
        JSONArray profileAliases = profile.optJSONArray("aliases");
        if (profileAliases == null) {
            return;
        }
        for (int i = 0; i < profileAliases.length(); i++) {
            addAlias(aliases, profileAliases.optString(i, ""));
        }
    }

    private void addAlias(Set<String> aliases, String value) {
        if (value == null) {
            return;
        }
        // Aliases are stored trimmed, so " B " becomes "B" and a blank value is dropped; lookups
        // in profileContainsAlias are not trimmed.
        String normalized = value.trim();
        if (!normalized.isEmpty()) {
            aliases.add(normalized);
        }
    }

    private String storagePrinterIdFromKey(String key) {
        String encoded = key.substring(PROFILE_PREFIX.length());
        // The URL decoder accepts the unpadded form that profileKey writes.
        byte[] decoded = Base64.getUrlDecoder().decode(encoded);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    private String profileKey(String printerId) {
        // URL-safe Base64 keeps any id, including spaces, slashes or non-ASCII text, within a
        // fixed character set in the key. printerId must not be null, which every caller checks
        // before getting here.
        String encodedId = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(printerId.getBytes(StandardCharsets.UTF_8));
        return PROFILE_PREFIX + encodedId;
    }

    /**
     * storagePrinterId is the id whose key holds the entry, which can differ from the id that was
     * looked up when the match came through an alias.
     */
    private static class ResolvedProfile {
        final String storagePrinterId;
        final JSONObject profile;

        ResolvedProfile(String storagePrinterId, JSONObject profile) {
            this.storagePrinterId = storagePrinterId;
            this.profile = profile;
        }
    }
}
