/*
 * Reads a display colour palette from JSON and accepts it only if all nine colours are #rrggbb hex
 * strings; otherwise parse returns null, as it does for a null object.
 */
package io.qualezo.customerdisplay;

import org.json.JSONObject;

/** Display color palette; parse accepts only #rrggbb colors. */
final class DisplayPalette {
    final boolean light;
    final String background;
    final String surface;
    final String surfaceStrong;
    final String border;
    final String text;
    final String textMuted;
    final String accent;
    final String success;
    final String danger;

    private DisplayPalette(final JSONObject json) {
        // Any appearance other than exactly "light", including a missing one, leaves light false.
        light = "light".equals(json.optString("appearance"));
        // optString gives an empty string for a missing key, which then fails the check in parse.
        background = json.optString("background");
        surface = json.optString("surface");
        surfaceStrong = json.optString("surfaceStrong");
        border = json.optString("border");
        text = json.optString("text");
        textMuted = json.optString("textMuted");
        accent = json.optString("accent");
        success = json.optString("success");
        danger = json.optString("danger");
    }

    static DisplayPalette parse(final JSONObject json) {
        if (json == null) {
            return null;
        }
        final DisplayPalette palette = new DisplayPalette(json);
        for (final String color : new String[]{
            palette.background,
            palette.surface,
            palette.surfaceStrong,
            palette.border,
            palette.text,
            palette.textMuted,
            palette.accent,
            palette.success,
            palette.danger}) {
            // Hex digits may be either case; short #rgb and eight-digit forms are rejected.
            if (color == null || !color.matches("^#[0-9a-fA-F]{6}$")) {
                return null;
            }
        }
        return palette;
    }
}
