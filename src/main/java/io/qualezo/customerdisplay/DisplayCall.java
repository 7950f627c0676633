/*
 * Wraps one call's JSON arguments and its completion callback. Arguments are held as a
 * DisplayObject, and each typed getter returns its fallback or null when the key is absent or
 * holds another type, rather than converting. resolve and reject forward to the callback, which is
 * replaced by a no-op when null so they can always be called.
 */
package io.qualezo.customerdisplay;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class DisplayCall {
    /** Completion callback for one display call. */
    public interface Result {
        void resolve(JSONObject value);

        void reject(String message, String code, Exception cause);
    }

    private static final Result IGNORED = new Result() {
        @Override
        public void resolve(final JSONObject value) {
        }

        @Override
        public void reject(
            final String message,
            final String code,
            final Exception cause) {
        }
    };

    private final DisplayObject data;
    private final Result result;

    public DisplayCall(final JSONObject data, final Result result) {
        // A null payload becomes an empty object so the getters never see null data.
        this.data = data == null ? new DisplayObject() : DisplayObject.from(data);
        this.result = result == null ? IGNORED : result;
    }

    public DisplayObject getData() {
        return data;
    }

    public String getString(final String name) {
        return getString(name, null);
    }

    public String getString(final String name, final String fallback) {
        final Object value = data.opt(name);
        return value instanceof String ? (String) value : fallback;
    }

    public Boolean getBoolean(final String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(final String name, final Boolean fallback) {
        final Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public Integer getInt(final String name) {
        final Object value = data.opt(name);
        // Only an Integer matches; a Long or Double value yields null, unlike getDouble, which
        // accepts any Number.
        return value instanceof Integer ? (Integer) value : null;
    }

    public Double getDouble(final String name) {
        final Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public DisplayObject getObject(final String name) {
        final Object value = data.opt(name);
        // Goes through DisplayObject.from, which returns the same instance if it already is one
        // and otherwise builds a copy from its JSON text.
        return value instanceof JSONObject ?
            DisplayObject.from((JSONObject) value) :
            null;
    }

    public JSONArray getArray(final String name) {
        final Object value = data.opt(name);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public void resolve() {
        // Completes with a null value.
        result.resolve(null);
    }

    public void resolve(final JSONObject data) {
        result.resolve(data);
    }

    public void reject(final String message, final String code) {
        reject(message, code, null);
    }

    public void reject(
        final String message,
        final String code,
        final Exception cause) {
        result.reject(message, code, cause);
    }
}
