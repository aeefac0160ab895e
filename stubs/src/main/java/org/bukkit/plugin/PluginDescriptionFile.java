// Stand-in for the Paper server's API (org.bukkit.plugin.PluginDescriptionFile): a plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The description of a plugin, as its plugin.yml gives it.
 */
public final class PluginDescriptionFile {

    private final Map<?, ?> values;

    /**
     * Reads a plugin.yml.
     *
     * @param reader the plugin.yml text
     */
    public PluginDescriptionFile(final Reader reader) {
        final Object loaded = new Yaml().load(reader);
        this.values = loaded instanceof Map<?, ?> map ? map : Map.of();
        if (getName() == null || getVersion() == null || getMain() == null) {
            // Bukkit throws InvalidDescriptionException, not IllegalArgumentException, and also
            // checks the name's characters.
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
    }

    /** @return the plugin's name */
    public String getName() {
        return text("name");
    }

    /** @return the plugin's version */
    public String getVersion() {
        return text("version");
    }

    /** @return the description, or null */
    public String getDescription() {
        return text("description");
    }

    /** @return the author and the authors, empty if none */
    public List<String> getAuthors() {
        final List<String> authors = new ArrayList<>();
        if (text("author") != null) {
            authors.add(text("author"));
        }
        authors.addAll(list("authors"));
        return authors;
    }

    /** @return the hard dependencies, empty if none */
    public List<String> getDepend() {
        return list("depend");
    }

    /** @return the soft dependencies, empty if none */
    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    /** @return the main class */
    public String getMain() {
        return text("main");
    }

    /** @return the api-version, or null */
    public String getAPIVersion() {
        return text("api-version");
    }

    private String text(final String key) {
        final Object value = values.get(key);
        return value != null ? value.toString() : null;
    }

    private List<String> list(final String key) {
        final List<String> result = new ArrayList<>();
        // A non-list gives empty here; Bukkit rejects the plugin.yml.
        if (values.get(key) instanceof List<?> items) {
            items.forEach(item -> result.add(String.valueOf(item)));
        }
        return result;
    }
}
