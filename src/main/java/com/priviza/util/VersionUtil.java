package com.priviza.util;

import java.util.Comparator;

/**
 * Version parsing and comparison for plugin API versions and the server version.
 */
public final class VersionUtil {

    private VersionUtil() {
        throw new AssertionError("No instances");
    }

    /**
     * A major.minor.patch version.
     *
     * @param major the major part
     * @param minor the minor part
     * @param patch the patch part
     */
    public record SemanticVersion(int major, int minor, int patch) {

        private static final Comparator<SemanticVersion> ORDER = Comparator
                .comparingInt(SemanticVersion::major)
                .thenComparingInt(SemanticVersion::minor)
                .thenComparingInt(SemanticVersion::patch);

        /**
         * Parses "1.21.4", "1.21", "1.13" or "1.21.4-R0.1-SNAPSHOT": what follows a '-' is ignored,
         * missing parts are 0, and each part is read up to its first non-digit.
         *
         * @param version the version text
         * @return the parsed version
         */
        public static SemanticVersion parse(final String version) {
            // Only the text before the first '-' counts, so "1.21.4-R0.1-SNAPSHOT" parses as
            // "1.21.4".
            final String[] parts = version.trim().split("-", 2)[0].split("\\.");
            final int[] numbers = new int[3];
            for (int i = 0; i < Math.min(parts.length, numbers.length); i++) {
                // A part is cut at its first non-digit, so "4a" reads as 4. A part starting with a
                // non-digit reads as 0, and so does an empty string (0.0.0).
                final String digits = parts[i].replaceAll("\\D.*", "");
                numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            }
            return new SemanticVersion(numbers[0], numbers[1], numbers[2]);
        }

        /**
         * @param other the version to compare with
         * @return whether this version comes before the other
         */
        public boolean isOlderThan(final SemanticVersion other) {
            // The parts compare numerically, so 1.9 is older than 1.21.
            return ORDER.compare(this, other) < 0;
        }
    }
}
