/*
 * Extends JSONObject so callers can read strings and put values without handling JSONException.
 * from adapts any JSONObject, returning the instance itself when it already is a DisplayObject and
 * otherwise reparsing its JSON text into a new one; a parse failure gives an empty object.
 */
package io.qualezo.customerdisplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose string accessors and put methods never throw.
 */
public class DisplayObject extends JSONObject {
    public DisplayObject() {
        super();
    }

    public DisplayObject(final String payload) throws JSONException {
        super(payload);
    }

    public static DisplayObject from(final JSONObject source) {
        if (source == null) {
            return null;
        }
        if (source instanceof DisplayObject) {
            return (DisplayObject) source;
        }
        try {
            // The result is a separate object, so later changes to it do not reach source.
            return new DisplayObject(source.toString());
        } catch (final JSONException e) {
            // Fall back to an empty object instead of throwing.
            return new DisplayObject();
        }
    }

    @Override
    public String getString(final String name) {
        // Returns null instead of throwing when the key is missing.
        return getString(name, null);
    }

    public String getString(final String name, final String defaultValue) {
        try {
            // isNull is true for an absent key as well as for JSON null, so both give
            // defaultValue.
            if (!super.isNull(name)) {
                return super.getString(name);
            }
        } catch (final JSONException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    public DisplayObject getDisplayObject(final String name) {
        final JSONObject object = optJSONObject(name);
        if (object == null) {
            return null;
        }
        return from(object);
    }

    @Override
    public DisplayObject put(final String name, final boolean value) {
        try {
            // Any JSONException is swallowed so the call never throws, and this is returned for
            // chaining; the other put overloads do the same.
            super.put(name, value);
        } catch (final JSONException e) {
        }
        return this;
    }

    @Override
    public DisplayObject put(final String name, final int value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
        }
        return this;
    }

    @Override
    public DisplayObject put(final String name, final double value) {
        // JSONObject rejects NaN and infinite values, so such a value is silently not stored.
        try {
            super.put(name, value);
        } catch (final JSONException e) {
        }
        return this;
    }

    @Override
    public DisplayObject put(final String name, final Object value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
        }
        return this;
    }
}
