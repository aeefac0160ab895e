package com.priviza.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the MiniMessage texts of messages.yml and renders them with their placeholders.
 */
public final class MessagesConfig {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration config;

    public MessagesConfig(final JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.file = new File(plugin.getDataFolder(), "messages.yml");
        load();
    }

    /**
     * Reads messages.yml from the data folder (saved from the jar when missing), with the jar's copy as defaults.
     */
    public void load() {
        if (!file.exists()) {
            // This runs only when the file is missing, and false never overwrites an existing
            // file, so server edits survive.
            plugin.saveResource("messages.yml", false);
        }

        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);

        InputStream defaultStream = plugin.getResource("messages.yml");
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // Keys absent from the server's file fall back to the jar's copy. getString then
            // returns the jar text instead of null.
            loaded.setDefaults(defaults);
        }

        // This is assigned only after the defaults are attached, so get never works on a
        // configuration without them.
        this.config = loaded;
    }

    /**
     * Renders a message.
     *
     * @param key          the key in messages.yml
     * @param replacements name/value pairs; each value fills the {@code <name>} tag as unparsed text
     * @return the message, or a visible "missing message: key" if the key has no text
     */
    public Component get(final String key, final String... replacements) {
        String text = config.getString(key);
        if (text == null) {
            // A missing key shows up visibly instead of throwing inside the calling command or
            // listener.
            return Component.text("missing message: " + key, NamedTextColor.RED);
        }
        List<TagResolver> placeholders = new ArrayList<>();
        // Pairs are read two at a time. A trailing name without a value is ignored, so ("a", "1",
        // "b") fills only <a>.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            // The value is inserted as plain text, so tags inside it are shown literally rather
            // than applied.
            placeholders.add(Placeholder.unparsed(replacements[i], replacements[i + 1]));
        }
        return MINI.deserialize(text, TagResolver.resolver(placeholders));
    }
}
