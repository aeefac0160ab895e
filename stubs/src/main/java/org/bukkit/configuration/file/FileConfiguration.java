// Stand-in for the Paper server's API (org.bukkit.configuration.file.FileConfiguration): values read by dotted paths.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A configuration read from a file. A path such as "scan.cooldown" walks nested sections. A value
 * missing here is looked up in the defaults, except by the getters given their caller's default,
 * which take that default instead (as Bukkit's do).
 */
public abstract class FileConfiguration {

    private final Map<?, ?> root;
    private FileConfiguration defaults;

    FileConfiguration(final Map<?, ?> root) {
        this.root = root;
    }

    /**
     * Sets the configuration that missing values are taken from.
     *
     * @param defaultConfig the defaults
     */
    public void setDefaults(final FileConfiguration defaultConfig) {
        this.defaults = defaultConfig;
    }

    /**
     * @param path a dotted path
     * @return the value there, or in the defaults, or null
     */
    public Object get(final String path) {
        final Object value = find(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    private Object find(final String path) {
        Object value = root;
        // Unlike Bukkit, where an empty path gives the section itself, here it gives null.
        for (final String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    /**
     * @param path a dotted path
     * @return the list there, or null
     */
    public List<?> getList(final String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /**
     * @param path a dotted path
     * @return the list there as strings, empty if there is none
     */
    public List<String> getStringList(final String path) {
        final List<String> result = new ArrayList<>();
        final List<?> list = getList(path);
        if (list != null) {
            // Bukkit keeps only strings and primitive wrappers; this turns every item, nulls and
            // maps included, into text.
            list.forEach(item -> result.add(String.valueOf(item)));
        }
        return result;
    }

    /**
     * @param path a dotted path
     * @return the value there, or in the defaults, as text; or null
     */
    public String getString(final String path) {
        final Object value = get(path);
        return value != null ? value.toString() : null;
    }

    /**
     * @param path a dotted path
     * @param def  the value if there is none here
     * @return the value as text
     */
    public String getString(final String path, final String def) {
        final Object value = find(path);
        return value != null ? value.toString() : def;
    }

    /**
     * @param path a dotted path
     * @param def  the value if there is no number here
     * @return the number there
     */
    public int getInt(final String path, final int def) {
        return find(path) instanceof Number number ? number.intValue() : def;
    }

    /**
     * @param path a dotted path
     * @param def  the value if there is no number here
     * @return the number there
     */
    public double getDouble(final String path, final double def) {
        return find(path) instanceof Number number ? number.doubleValue() : def;
    }

    /**
     * @param path a dotted path
     * @param def  the value if there is no boolean here
     * @return the boolean there
     */
    public boolean getBoolean(final String path, final boolean def) {
        return find(path) instanceof Boolean bool ? bool : def;
    }
}
