/*
 * Static helpers that turn MiniMessage or ampersand-coded strings into Adventure components, build
 * the gradient "Doctor »" prefix, severity badges and block-character bars, and flatten components
 * back to plain text. The serializers and colours are created once in static fields and reused by
 * every call. The two bar builders share the same fill rounding and the healthColor banding. The
 * class has no instances and no mutable state.
 */
package com.priviza.util;

import com.priviza.api.Severity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Utilities for building styled Adventure {@link Component} messages.
 * Provides MiniMessage parsing, gradient headers, severity badges,
 * and health bars.
 */
public final class TextUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_SERIALIZER =
            LegacyComponentSerializer.legacyAmpersand();
    private static final PlainTextComponentSerializer PLAIN_SERIALIZER =
            PlainTextComponentSerializer.plainText();

    /**
     * Cell characters shared by both bar builders; each bar is a run of filled cells followed by a
     * run of empty cells.
     */
    private static final char BAR_FILLED = '█';
    private static final char BAR_EMPTY = '░';

    // Gradient colors for the Doctor prefix
    private static final TextColor PREFIX_START = TextColor.fromHexString("#FF6B6B");
    private static final TextColor PREFIX_END = TextColor.fromHexString("#4ECDC4");

    /**
     * Throwing here blocks instantiation even if the private constructor is reached through
     * reflection.
     */
    private TextUtil() {
        throw new AssertionError("No instances");
    }

    // ── Parsing ──────────────────────────────────────────────────────────────

    /** Parse a MiniMessage-formatted string into a Component. */
    public static Component colorize(final String miniMessage) {
        // Null or empty input returns Component.empty() and never reaches the parser.
        if (miniMessage == null || miniMessage.isEmpty()) {
            return Component.empty();
        }
        return MINI_MESSAGE.deserialize(miniMessage);
    }

    /** Get the gradient "Doctor »" prefix component. */
    public static Component prefix() {
        // Letters sit at fractions 0, 0.2, 0.4, 0.6, 0.8 and 1 along the gradient, so the outer
        // letters use the exact endpoint colours and the inner four are evenly spaced between
        // them.
        return Component.text()
                .append(Component.text("D", PREFIX_START, TextDecoration.BOLD))
                .append(Component.text("o", interpolateColor(PREFIX_START, PREFIX_END, 0.2f), TextDecoration.BOLD))
                .append(Component.text("c", interpolateColor(PREFIX_START, PREFIX_END, 0.4f), TextDecoration.BOLD))
                .append(Component.text("t", interpolateColor(PREFIX_START, PREFIX_END, 0.6f), TextDecoration.BOLD))
                .append(Component.text("o", interpolateColor(PREFIX_START, PREFIX_END, 0.8f), TextDecoration.BOLD))
                .append(Component.text("r", PREFIX_END, TextDecoration.BOLD))
                .append(Component.text(" » ", NamedTextColor.DARK_GRAY))
                .build();
    }

    /** Prepend the Doctor prefix to a MiniMessage-formatted string. */
    public static Component prefixed(final String message) {
        return prefix().append(colorize(message));
    }

    // ── Severity Display ─────────────────────────────────────────────────────

    /** Create a bold severity badge showing the severity name in brackets. */
    public static Component severityTag(final Severity severity) {
        Preconditions.checkNotNull(severity, "severity");
        // The badge text comes from the enum constant's name() and its colour from
        // severity.color().
        return Component.text("[" + severity.name() + "]", severity.color(), TextDecoration.BOLD);
    }

    /** Create a block-character health bar (e.g. ████████░░). */
    public static Component healthBar(final int score, final int max) {
        // max is the divisor below, so it is checked before any arithmetic.
        Preconditions.checkPositive(max, "max");
        // Out-of-range scores are pinned, so score 15 of max 10 draws a full bar labelled "10/10",
        // and -3 draws an empty one labelled "0/10".
        final int clamped = Math.clamp(score, 0, max);
        final double percentage = (double) clamped / max;
        final int barLength = 10;
        // Example: score 7 of 10 gives 0.7, so 7 filled cells, 3 empty and YELLOW; score 1 of 3
        // gives 3.33, which rounds to 3 cells.
        final int filled = (int) Math.round(percentage * barLength);

        final TextColor barColor = healthColor(percentage);

        return Component.text()
                .append(Component.text(String.valueOf(BAR_FILLED).repeat(filled), barColor))
                .append(Component.text(String.valueOf(BAR_EMPTY).repeat(barLength - filled), NamedTextColor.DARK_GRAY))
                .append(Component.text(" " + clamped + "/" + max, NamedTextColor.GRAY))
                .build();
    }

    /** Create a progress bar for percentage displays. */
    public static Component progressBar(final double value, final double max, final int length) {
        Preconditions.checkArgument(max > 0, "max must be positive");
        Preconditions.checkPositive(length, "length");

        final double clamped = Math.clamp(value, 0.0, max);
        final double percentage = clamped / max;
        // Clamping keeps percentage within 0..1, so filled never exceeds length and the empty run
        // below is never negative; value 33, max 100, length 20 gives 6.6, rounded to 7 filled and
        // 13 empty.
        final int filled = (int) Math.round(percentage * length);
        final TextColor barColor = healthColor(percentage);

        return Component.text()
                .append(Component.text(String.valueOf(BAR_FILLED).repeat(filled), barColor))
                .append(Component.text(String.valueOf(BAR_EMPTY).repeat(length - filled), NamedTextColor.DARK_GRAY))
                .append(Component.text(String.format(" %.0f%%", percentage * 100), NamedTextColor.GRAY))
                .build();
    }

    // ── Conversion ───────────────────────────────────────────────────────────

    /** Strip all color/formatting, returning plain text. */
    public static String stripFormatting(final Component component) {
        Preconditions.checkNotNull(component, "component");
        // Styling is dropped and only the text content of the component tree is kept.
        return PLAIN_SERIALIZER.serialize(component);
    }

    /** Convert a legacy & color-coded string to a Component. */
    public static Component fromLegacy(final String legacyText) {
        if (legacyText == null || legacyText.isEmpty()) {
            return Component.empty();
        }
        // Parses & codes such as &c, in contrast to the MiniMessage tags handled by colorize.
        return LEGACY_SERIALIZER.deserialize(legacyText);
    }

    // ── Internal Helpers ─────────────────────────────────────────────────────

    private static TextColor healthColor(final double percentage) {
        // Bands are checked from the bottom up, so only exactly 0 is DARK_RED and only a full bar
        // (1.0) is DARK_GREEN; 0.5 fails the < 0.50 test and lands on YELLOW.
        if (percentage <= 0.0) return NamedTextColor.DARK_RED;
        if (percentage < 0.25) return NamedTextColor.RED;
        if (percentage < 0.50) return NamedTextColor.GOLD;
        if (percentage < 0.75) return NamedTextColor.YELLOW;
        if (percentage < 1.0) return NamedTextColor.GREEN;
        return NamedTextColor.DARK_GREEN;
    }

    private static TextColor interpolateColor(final TextColor from, final TextColor to, final float t) {
        // Shifts bind tighter than &, so each expression isolates one 8-bit channel (bits 16-23,
        // 8-15, 0-7) and moves it linearly by t; the int cast truncates, and for t within 0..1
        // each channel stays within 0..255.
        final int r = (int) ((from.value() >> 16 & 0xFF) + t * ((to.value() >> 16 & 0xFF) - (from.value() >> 16 & 0xFF)));
        final int g = (int) ((from.value() >> 8 & 0xFF) + t * ((to.value() >> 8 & 0xFF) - (from.value() >> 8 & 0xFF)));
        final int b = (int) ((from.value() & 0xFF) + t * ((to.value() & 0xFF) - (from.value() & 0xFF)));
        return TextColor.color(r, g, b);
    }
}
