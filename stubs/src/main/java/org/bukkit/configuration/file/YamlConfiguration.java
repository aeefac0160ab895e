// Stand-in for the Paper server's API (org.bukkit.configuration.file.YamlConfiguration): YAML read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration read from YAML.
 */
public final class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(final Map<?, ?> root) {
        super(root);
    }

    /**
     * Reads a YAML file; a missing or broken file gives an empty configuration (the error is logged).
     *
     * @param file the file
     * @return the configuration
     */
    public static YamlConfiguration loadConfiguration(final File file) {
        if (!file.exists()) {
            return new YamlConfiguration(Map.of());
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (final IOException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration(Map.of());
        }
    }

    /**
     * Reads YAML text and closes the reader; broken YAML gives an empty configuration (the error is logged).
     *
     * @param reader the text
     * @return the configuration
     */
    public static YamlConfiguration loadConfiguration(final Reader reader) {
        try (reader) {
            final Object loaded = new Yaml().load(reader);
            // A root that is not a map gives an empty configuration silently; Bukkit logs it as an
            // error.
            return new YamlConfiguration(loaded instanceof Map<?, ?> map ? map : Map.of());
        } catch (final IOException | YAMLException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration", e);
            return new YamlConfiguration(Map.of());
        }
    }
}
