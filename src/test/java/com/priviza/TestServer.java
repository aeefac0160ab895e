package com.priviza;

import static org.junit.jupiter.api.Assertions.fail;

import io.papermc.standin.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server with PriviZa loaded from the classpath by its plugin.yml, as the tests use it.
 */
public final class TestServer implements AutoCloseable {

    /**
     * How long each await polls before failing the test: 20 seconds.
     */
    private static final long TIMEOUT_MILLIS = 20_000;

    /** The main class of the other plugins a test loads beside PriviZa. */
    public static final class OtherPlugin extends JavaPlugin {
    }

    private final StandInServer server;
    private final Path dataFolder;
    private final Map<String, JavaPlugin> plugins = new HashMap<>();

    private TestServer(final Path folder) {
        this.server = new StandInServer(folder);
        this.dataFolder = folder.resolve("plugins").resolve("PriviZa");
    }

    /**
     * Starts a server with PriviZa and other plugins, and waits for PriviZa's storage.
     *
     * @param folder       the server folder
     * @param otherPlugins plugin.yml texts of the other plugins; OtherPlugin is their main class unless they name one
     * @param settings     config.yml lines "key: value" that replace PriviZa's defaults (the startup scan is off unless set)
     * @return the running server
     */
    public static TestServer start(final Path folder, final List<String> otherPlugins, final String... settings) {
        final TestServer test = new TestServer(folder);
        try {
            String config = resource("config.yml");
            // The startup scan is switched off first, so a setting with the same key, applied
            // later, overrides it.
            final List<String> edits = new ArrayList<>(List.of("run-on-startup: false"));
            edits.addAll(List.of(settings));
            for (final String edit : edits) {
                // The key is the text before the first colon. An edit with no colon throws
                // StringIndexOutOfBoundsException.
                final String key = edit.substring(0, edit.indexOf(':'));
                // (?m) matches each line on its own, and $1 keeps the line's indentation. Every
                // line with that key is replaced, at any depth. A key not in the file adds
                // nothing. For example, "  port: 25" with the edit "port: 30" becomes "  port:
                // 30".
                config = config.replaceAll("(?m)^(\\s*)" + key + ":.*$", "$1" + edit);
            }
            // The edited config is on disk before PriviZa is loaded and the server started.
            Files.createDirectories(test.dataFolder);
            Files.writeString(test.dataFolder.resolve("config.yml"), config);
            final ClassLoader loader = TestServer.class.getClassLoader();
            // PriviZa is loaded first and is always stored under "PriviZa", whatever its
            // plugin.yml names it.
            test.plugins.put("PriviZa", test.server.loadPlugin(loader));
            for (final String yaml : otherPlugins) {
                // Any "main:" in the text counts as naming a main class, even one inside another
                // value.
                final String withMain = yaml.contains("main:") ? yaml : yaml + "\nmain: " + OtherPlugin.class.getName();
                final JavaPlugin plugin = test.server.loadPlugin(new PluginDescriptionFile(new StringReader(withMain)), loader);
                // A later plugin with the same name replaces the earlier one in the map.
                test.plugins.put(plugin.getName(), plugin);
            }
        } catch (final IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The server starts only after every plugin is loaded.
        test.server.start();
        // Fails the test if PriviZa does not log this within 20 seconds.
        test.awaitLog("Storage initialized");
        return test;
    }

    /**
     * @param name a resource of the plugin jar
     * @return its text
     */
    public static String resource(final String name) {
        // A missing resource gives a null stream, so readAllBytes throws NullPointerException.
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the server */
    public StandInServer server() {
        return server;
    }

    /** @return plugins/PriviZa */
    public Path dataFolder() {
        return dataFolder;
    }

    /**
     * @param name a loaded plugin's name
     * @return the plugin
     */
    public JavaPlugin plugin(final String name) {
        // Gives null for a name that was not loaded.
        return plugins.get(name);
    }

    /**
     * @param type a service type
     * @param <T>  its type
     * @return PriviZa's service of that type
     */
    public <T> T service(final Class<T> type) {
        // Goes through PriviZa's static instance, not this server's plugin map.
        return PriviZa.getInstance().getServiceRegistry().get(type);
    }

    /**
     * Runs a console line (a command, or join/op/as/click/world/complete).
     *
     * @param line the line
     */
    public void run(final String line) {
        server.execute(line);
    }

    /**
     * Waits until the console has received a message containing the text.
     *
     * @param text the text
     * @return everything the console received, one message a line
     */
    public String awaitConsole(final String text) {
        // The supplier reads the console again on every poll.
        return awaitLine(() -> server.console().received(), text);
    }

    /**
     * Waits until a player has received a message containing the text.
     *
     * @param player the player's name
     * @param text   the text
     * @return everything the player received, one message a line
     */
    public String awaitPlayer(final String player, final String text) {
        // The player is looked up again on every poll.
        return awaitLine(() -> server.player(player).received(), text);
    }

    /**
     * Waits until the server has printed a line containing the text.
     *
     * @param text the text
     * @return everything printed, one line a line
     */
    public String awaitLog(final String text) {
        return awaitLine(server::output, text);
    }

    /**
     * Waits until a condition holds.
     *
     * @param condition the condition
     * @param what      what is awaited, for the failure message
     */
    public static void await(final BooleanSupplier condition, final String what) {
        await(condition, () -> what);
    }

    private static String awaitLine(final Supplier<List<String>> lines, final String text) {
        // The failure message reads the lines again when the wait times out.
        await(() -> lines.get().stream().anyMatch(line -> line.contains(text)),
                () -> "'" + text + "' in:\n" + String.join("\n", lines.get()));
        // The lines are read after the match, so they may hold messages that arrived since.
        return String.join("\n", lines.get());
    }

    private static void await(final BooleanSupplier condition, final Supplier<String> what) {
        // The condition is tested before the clock, so one that already holds returns at once
        // without sleeping. Otherwise it is polled every 20 ms.
        final long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws, which ends the loop.
                fail("Timed out waiting for " + what.get());
            }
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag before failing.
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for " + what.get());
            }
        }
    }

    @Override
    public void close() {
        // Lets try-with-resources stop the server after a test.
        server.stop();
    }
}
