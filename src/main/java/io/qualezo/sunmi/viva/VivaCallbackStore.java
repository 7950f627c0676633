/*
 * Keeps Viva payment recovery state in one private SharedPreferences file as JSON strings: a queue
 * of sanitized callback URIs, a set of unresolved client transaction ids, the active id, and
 * per-checkout recovery contexts. Every non-private instance method locks VivaCallbackStore.class,
 * so all instances share one monitor. save() queues a callback; peek(), consume() and the
 * acknowledge methods read and shrink the queue, and finishAcknowledgement() drops an id, its
 * context and the active marker once no queued callback carries it. Each write is one synchronous
 * commit that throws on failure.
 */
package io.qualezo.sunmi.viva;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VivaCallbackStore {
    private static final String PREFERENCES_NAME = "qualezo_viva_payment";
    private static final String QUEUE_KEY = "callback_queue_v1";
    /**
     * Single-callback keys that callbacks() merges into the queue on read and writeCallbacks()
     * removes on every queue write.
     */
    private static final String CALLBACK_URI_KEY = "last_callback_uri";
    private static final String CALLBACK_CLIENT_TRANSACTION_ID_KEY =
        "last_callback_client_transaction_id";
    /**
     * Counted as unresolved by unresolvedIds() even when absent from the stored array.
     */
    private static final String ACTIVE_CLIENT_TRANSACTION_ID_KEY =
        "active_client_transaction_id";
    private static final String SOURCE_TERMINAL_ID_KEY = "source_terminal_id";
    private static final String UNRESOLVED_IDS_KEY = "unresolved_launch_ids_v1";
    private static final String CHECKOUT_CONTEXTS_KEY = "checkout_contexts_v1";
    private final SharedPreferences preferences;

    VivaCallbackStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the synchronous commit so a false result is raised instead of letting a caller continue
     * as if the records were stored.
     */
    private void commit(SharedPreferences.Editor editor) {
        if (!editor.commit()) throw new IllegalStateException(
            "Viva recovery records could not be persisted");
    }

    /**
     * A missing key parses as an empty array, giving an empty list; unparseable stored JSON
     * becomes an IllegalStateException.
     */
    private List<String> readArray(String key) {
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            List<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
            return values;
        } catch (JSONException error) {
            throw new IllegalStateException(
                "Viva recovery records could not be read", error);
        }
    }

    /**
     * Merges the stored array with the active id, deduplicated in insertion order: stored [a, b]
     * with active c gives {a, b, c}, with active a gives {a, b}.
     */
    private Set<String> unresolvedIds() {
        Set<String> ids = new LinkedHashSet<>(readArray(UNRESOLVED_IDS_KEY));
        String active = preferences.getString(ACTIVE_CLIENT_TRANSACTION_ID_KEY, "");
        if (!TextUtils.isEmpty(active)) ids.add(active);
        return ids;
    }

    /**
     * Parses a fresh array on every call, so changes to the returned array are not persisted.
     */
    JSONArray pendingCheckouts() {
        synchronized (VivaCallbackStore.class) {
            try {
                return new JSONArray(preferences.getString(CHECKOUT_CONTEXTS_KEY, "[]"));
            } catch (JSONException error) {
                throw new IllegalStateException(
                    "Viva checkout contexts could not be read", error);
            }
        }
    }

    /**
     * A null context is ignored; a missing confirmPath surfaces as IllegalStateException, and an
     * empty id or a path other than the four confirm endpoints as IllegalArgumentException, since
     * matches() needs the whole string to fit.
     */
    void rememberCheckoutContext(String clientTransactionId, JSONObject sourceContext) {
        if (sourceContext == null) return;
        synchronized (VivaCallbackStore.class) {
            try {
                String confirmPath = sourceContext.getString("confirmPath");
                if (TextUtils.isEmpty(clientTransactionId) || !confirmPath.matches(
                    "/api/payments/app2app/(terminal|split|lunch|card-splits)/confirm")) {
                    throw new IllegalArgumentException(
                        "Invalid Viva checkout recovery context");
                }
                JSONObject context = new JSONObject();
                context.put("checkoutId", clientTransactionId);
                context.put("confirmPath", confirmPath);
                context.put("timestamp", System.currentTimeMillis());
                context.put("nativeSaleStartedAt", System.currentTimeMillis());
                context.put("recoveryVersion", 2);
                String[] copiedFields = {"receiptHash", "cartInstanceId",
                    "amountCents", "independentSale"};
                for (String field : copiedFields) {
                    if (sourceContext.has(field) && !sourceContext.isNull(field)) {
                        context.put(field, sourceContext.get(field));
                    }
                }
                // Dropping any earlier context for this id keeps one context per checkoutId, with
                // the new one last.
                JSONArray contexts = withoutCheckoutContext(clientTransactionId);
                contexts.put(context);
                commit(preferences.edit().putString(
                    CHECKOUT_CONTEXTS_KEY, contexts.toString()));
            } catch (JSONException error) {
                throw new IllegalStateException(
                    "Viva checkout context could not be saved", error);
            }
        }
    }

    /**
     * Throws if a stored entry is not a JSON object; entries with no checkoutId read as an empty
     * string and are kept. Calling pendingCheckouts() re-enters the class monitor, which Java
     * monitors allow.
     */
    private JSONArray withoutCheckoutContext(String clientTransactionId) {
        JSONArray filtered = new JSONArray();
        JSONArray contexts = pendingCheckouts();
        for (int i = 0; i < contexts.length(); i++) {
            JSONObject context = contexts.optJSONObject(i);
            if (context == null) throw new IllegalStateException(
                "Invalid Viva checkout context");
            if (!clientTransactionId.equals(context.optString("checkoutId"))) {
                filtered.put(context);
            }
        }
        return filtered;
    }

    /**
     * An empty id clears only the active key: the previous active id was already merged into the
     * set by unresolvedIds() and is written back, so it stays unresolved. A non-empty id joins the
     * set and becomes active.
     */
    void rememberActiveClientTransactionId(String clientTransactionId) {
        synchronized (VivaCallbackStore.class) {
            Set<String> unresolved = unresolvedIds();
            SharedPreferences.Editor editor = preferences.edit();
            if (TextUtils.isEmpty(clientTransactionId)) {
                editor.remove(ACTIVE_CLIENT_TRANSACTION_ID_KEY);
            } else {
                unresolved.add(clientTransactionId);
                editor.putString(ACTIVE_CLIENT_TRANSACTION_ID_KEY, clientTransactionId);
            }
            commit(
                editor.putString(
                    UNRESOLVED_IDS_KEY,
                    new JSONArray(unresolved).toString()));
        }
    }

    /**
     * Builds a mutable list without writing: queued entries are sanitized again, and the single
     * stored callback gets the stored id appended when it lacks one and is added only if no equal
     * URI is queued.
     */
    List<Uri> callbacks() {
        synchronized (VivaCallbackStore.class) {
            List<Uri> callbacks = new ArrayList<>();
            for (String raw : readArray(QUEUE_KEY)) {
                callbacks.add(VivaCallbackStore.sanitizeCallbackUri(Uri.parse(raw)));
            }
            String legacy = preferences.getString(CALLBACK_URI_KEY, "");
            if (!TextUtils.isEmpty(legacy)) {
                Uri uri = VivaCallbackStore.sanitizeCallbackUri(Uri.parse(legacy));
                String legacyId = preferences.getString(
                    CALLBACK_CLIENT_TRANSACTION_ID_KEY, "");
                if (TextUtils.isEmpty(uri.getQueryParameter("clientTransactionId"))
                    && !TextUtils.isEmpty(legacyId)) {
                    uri = uri.buildUpon()
                        .appendQueryParameter("clientTransactionId", legacyId).build();
                }
                if (!callbacks.contains(uri)) callbacks.add(uri);
            }
            return callbacks;
        }
    }

    /**
     * Returns an uncommitted editor that callers extend and commit; the single-callback keys can
     * go because callbacks() has already folded them into the list.
     */
    private SharedPreferences.Editor writeCallbacks(List<Uri> callbacks) {
        JSONArray array = new JSONArray();
        for (Uri callback : callbacks) array.put(callback.toString());
        return preferences.edit()
            .putString(QUEUE_KEY, array.toString())
            .remove(CALLBACK_URI_KEY)
            .remove(CALLBACK_CLIENT_TRANSACTION_ID_KEY);
    }

    Uri save(Uri uri) {
        synchronized (VivaCallbackStore.class) {
            Uri sanitized = VivaCallbackStore.sanitizeCallbackUri(uri);
            String clientTransactionId =
                sanitized.getQueryParameter("clientTransactionId");
            Set<String> unresolved = unresolvedIds();
            if (TextUtils.isEmpty(clientTransactionId) && unresolved.size() == 1) {
                clientTransactionId = unresolved.iterator().next();
                sanitized = sanitized.buildUpon()
                    .appendQueryParameter("clientTransactionId", clientTransactionId)
                    .build();
            }
            List<Uri> callbacks = callbacks();
            if (!callbacks.contains(sanitized)) callbacks.add(sanitized);
            // Writing the set back also persists the active id into the unresolved array, so
            // clearing the active key below leaves the id unresolved until acknowledged.
            SharedPreferences.Editor editor = writeCallbacks(callbacks)
                .putString(
                    UNRESOLVED_IDS_KEY,
                    new JSONArray(unresolved).toString());
            if (!TextUtils.isEmpty(clientTransactionId) &&
                clientTransactionId.equals(
                    preferences.getString(ACTIVE_CLIENT_TRANSACTION_ID_KEY, ""))) {
                editor.remove(ACTIVE_CLIENT_TRANSACTION_ID_KEY);
            }
            // Read from the original URI; sourceTerminalId wins over tid, and a stored value is
            // replaced only by a non-empty one.
            String sourceTerminalId =
                uri.getQueryParameter("sourceTerminalId");
            if (TextUtils.isEmpty(sourceTerminalId)) {
                sourceTerminalId = uri.getQueryParameter("tid");
            }
            if (!TextUtils.isEmpty(sourceTerminalId)) {
                editor.putString(SOURCE_TERMINAL_ID_KEY, sourceTerminalId);
            }
            commit(editor);
            return sanitized;
        }
    }

    /**
     * Returns the first queued callback in list order that has a non-empty id, or null.
     */
    Uri peek() {
        synchronized (VivaCallbackStore.class) {
            for (Uri callback : callbacks()) {
                if (!TextUtils.isEmpty(
                    callback.getQueryParameter("clientTransactionId"))) {
                    return callback;
                }
            }
            return null;
        }
    }

    /**
     * Removes only the exact returned entry through acknowledgeResult(), whose result is ignored,
     * so other entries for the same id stay queued.
     */
    Uri consume() {
        synchronized (VivaCallbackStore.class) {
            Uri callback = peek();
            if (callback != null) {
                acknowledgeResult(
                    callback.getQueryParameter("clientTransactionId"),
                    callback.toString());
            }
            return callback;
        }
    }

    /**
     * Removes every entry for the id. Returns false without writing when nothing matched and the
     * queue still has entries; an empty queue still runs finishAcknowledgement() and returns true,
     * clearing the id's unresolved state and context.
     */
    boolean acknowledge(String clientTransactionId) {
        synchronized (VivaCallbackStore.class) {
            List<Uri> callbacks = callbacks();
            boolean removed = callbacks.removeIf(uri -> clientTransactionId.equals(
                uri.getQueryParameter("clientTransactionId")));
            if (!removed && !callbacks.isEmpty()) return false;
            finishAcknowledgement(clientTransactionId, callbacks);
            return true;
        }
    }

    /**
     * An empty rawCallback returns false while any entry for the id is queued; otherwise entries
     * equal to rawCallback with that id are removed, and none matching returns false. After
     * writing, the result is true only when no entry for the id remains.
     */
    boolean acknowledgeResult(String clientTransactionId, String rawCallback) {
        synchronized (VivaCallbackStore.class) {
            List<Uri> callbacks = callbacks();
            if (TextUtils.isEmpty(rawCallback)) {
                for (Uri item : callbacks) {
                    if (clientTransactionId.equals(
                        item.getQueryParameter("clientTransactionId"))) return false;
                }
            } else {
                boolean removed = callbacks.removeIf(uri -> uri.toString()
                    .equals(rawCallback)
                    && clientTransactionId.equals(
                            uri.getQueryParameter("clientTransactionId")));
                if (!removed) return false;
            }
            finishAcknowledgement(clientTransactionId, callbacks);
            return callbacks.stream().noneMatch(uri -> clientTransactionId.equals(
                uri.getQueryParameter("clientTransactionId")));
        }
    }

    /**
     * Callers hold the class monitor. The queue is always rewritten, while the id, its checkout
     * context and a matching active key are cleared only when no remaining callback carries the
     * id; all of it goes out in one commit.
     */
    private void finishAcknowledgement(
        String clientTransactionId, List<Uri> callbacks) {
        Set<String> unresolved = unresolvedIds();
        boolean remainingResult = callbacks.stream()
            .anyMatch(uri -> clientTransactionId.equals(
                uri.getQueryParameter("clientTransactionId")));
        SharedPreferences.Editor editor = writeCallbacks(callbacks);
        if (!remainingResult) {
            unresolved.remove(clientTransactionId);
            editor.putString(
                CHECKOUT_CONTEXTS_KEY,
                withoutCheckoutContext(clientTransactionId).toString());
            if (clientTransactionId.equals(
                preferences.getString(ACTIVE_CLIENT_TRANSACTION_ID_KEY, ""))) {
                editor.remove(ACTIVE_CLIENT_TRANSACTION_ID_KEY);
            }
        }
        commit(
            editor.putString(
                UNRESOLVED_IDS_KEY,
                new JSONArray(unresolved).toString()));
    }

    boolean hasCallback() {
        synchronized (VivaCallbackStore.class) {
            return peek() != null;
        }
    }

    /**
     * Empty when no callback has supplied a terminal id.
     */
    String getSourceTerminalId() {
        synchronized (VivaCallbackStore.class) {
            return preferences.getString(SOURCE_TERMINAL_ID_KEY, "");
        }
    }

    /**
     * Rebuilds the query without sensitive names and without empty clientTransactionId values.
     * Names come in order of first occurrence with all their values together, so ?a=1&b=2&a=3
     * becomes ?a=1&a=3&b=2.
     */
    static Uri sanitizeCallbackUri(Uri callback) {
        Uri.Builder safe = callback.buildUpon().clearQuery();
        for (String key : callback.getQueryParameterNames()) {
            if (isSensitiveQueryParameter(key)) continue;
            for (String value : callback.getQueryParameters(key)) {
                if ("clientTransactionId".equals(key) && TextUtils.isEmpty(value)) {
                    continue;
                }
                safe.appendQueryParameter(key, value);
            }
        }
        return safe.build();
    }

    private static boolean isSensitiveQueryParameter(String key) {
        // Underscores are stripped and the key lowercased with Locale.ROOT, so Client_Secret
        // matches clientsecret on any device locale; comparison is exact, so api_token does not
        // match.
        String normalized = key.replace("_", "").toLowerCase(Locale.ROOT);
        return normalized.equals("isvclientsecret")
            || normalized.equals("clientsecret")
            || normalized.equals("accesstoken")
            || normalized.equals("token")
            || normalized.equals("password");
    }
}
