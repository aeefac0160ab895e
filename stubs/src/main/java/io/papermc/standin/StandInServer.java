// Stand-in for the Paper server itself (not its API): loads plugins, ticks a main thread and reads console lines.
package io.papermc.standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A plain stand-in for a Paper 1.21 server, run in a server folder: it loads the plugins, ticks a
 * main thread 20 times a second, dispatches command lines through the registered Brigadier trees,
 * and plays players who join, type commands and click inventories. Everything it prints (log
 * records, messages, opened inventories) goes to standard output.
 */
public final class StandInServer implements Server {

    private static final String MINECRAFT_VERSION = "1.21.4";
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final String USAGE = "Console lines: join NAME | op NAME | perm NAME PERMISSION | as NAME LINE | click NAME SLOT"
            + " | world NAME ENTITIES CHUNKS | complete LINE | stop | any command";

    private final Path folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Sender console = new Sender("CONSOLE", true);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> hostJobs = new ConcurrentLinkedQueue<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final double[] tps = {20.0, 20.0, 20.0};
    private final Logger logger = createLogger("Server");
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private volatile boolean running = true;

    /**
     * Starts the server's main thread in a server folder, with one empty world "world".
     *
     * @param folder the server folder; plugins are in its plugins/ folder
     */
    public StandInServer(final Path folder) {
        this.folder = folder;
        final Logger root = Logger.getLogger("");
        for (final Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(printer(null));
        worlds.add(new World("world"));
        Bukkit.setServer(this);
        mainThread.start();
        logger.info("Starting stand-in Paper server " + MINECRAFT_VERSION + " in " + folder.toAbsolutePath());
    }

    /**
     * Runs the server in the current folder (or the one given): loads plugins/*.jar, enables them,
     * then runs console lines from standard input until "stop".
     *
     * @param args an optional server folder
     * @throws IOException if standard input cannot be read
     */
    public static void main(final String[] args) throws IOException {
        final StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "."));
        server.loadPluginJars();
        server.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            if (!line.isBlank()) {
                server.execute(line);
            }
        }
        server.stop();
        System.exit(0);
    }

    // ── Plugins ──────────────────────────────────────────────────────────────

    /**
     * Loads every plugins/*.jar by its plugin.yml, after the plugins it names in depend or softdepend;
     * its classes also see the other plugins' classes. A jar that fails is logged and skipped.
     */
    public void loadPluginJars() throws IOException {
        final Path pluginsFolder = Files.createDirectories(folder.resolve("plugins"));
        final List<Path> jars;
        try (Stream<Path> files = Files.list(pluginsFolder)) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
        final Map<PluginDescriptionFile, PluginClassLoader> pending = new LinkedHashMap<>();
        for (final Path jar : jars) {
            try {
                final PluginClassLoader loader = new PluginClassLoader(jar.toUri().toURL(), loaders);
                final URL pluginYml = loader.findResource("plugin.yml");
                if (pluginYml == null) {
                    throw new IllegalArgumentException("no plugin.yml");
                }
                try (Reader reader = new InputStreamReader(pluginYml.openStream(), StandardCharsets.UTF_8)) {
                    pending.put(new PluginDescriptionFile(reader), loader);
                }
                loaders.add(loader);
            } catch (final IOException | RuntimeException e) {
                logger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        while (!pending.isEmpty()) {
            final Set<String> waiting = new HashSet<>();
            pending.keySet().forEach(description -> waiting.add(description.getName()));
            // Unlike Paper, which skips a plugin whose hard dependency is missing or circular,
            // this loads it anyway: a name no pending plugin has never blocks, and a cycle falls
            // back to the first plugin still pending.
            final PluginDescriptionFile next = pending.keySet().stream()
                    .filter(description -> Stream.concat(description.getDepend().stream(),
                            description.getSoftDepend().stream()).noneMatch(waiting::contains))
                    .findFirst().orElse(pending.keySet().iterator().next());
            try {
                loadPlugin(next, pending.remove(next));
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Could not load plugin " + next.getName(), e);
            }
        }
    }

    /**
     * Loads the plugin whose plugin.yml a class loader holds (as the tests do from their classpath).
     *
     * @param loader the class loader
     * @return the plugin
     * @throws IOException                  if plugin.yml cannot be read
     * @throws ReflectiveOperationException if its main class cannot be created
     */
    public JavaPlugin loadPlugin(final ClassLoader loader) throws IOException, ReflectiveOperationException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml on the class path");
            }
            return loadPlugin(new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8)), loader);
        }
    }

    /**
     * Loads a plugin: creates its main class and gives it its data folder plugins/NAME and a logger.
     *
     * @param description its plugin.yml
     * @param loader      the class loader of its classes and resources
     * @return the plugin
     * @throws ReflectiveOperationException if its main class cannot be created
     */
    public JavaPlugin loadPlugin(final PluginDescriptionFile description, final ClassLoader loader)
            throws ReflectiveOperationException {
        final JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(description, folder.resolve("plugins").resolve(description.getName()).toFile(),
                loader, createLogger(description.getName()));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** On the main thread: calls every plugin's onLoad, then enables them, then fires the command registration. */
    public void start() {
        callOnMain(() -> {
            final List<Plugin> loaded = List.of(pluginManager.getPlugins());
            for (final Plugin plugin : loaded) {
                try {
                    ((JavaPlugin) plugin).onLoad();
                } catch (final RuntimeException | LinkageError e) {
                    logger.log(Level.SEVERE, "Error while loading " + plugin.getName(), e);
                }
            }
            loaded.stream().filter(plugin -> !plugin.isEnabled()).forEach(pluginManager::enablePlugin);
            final Commands registrar = dispatcher::register;
            final ReloadableRegistrarEvent<Commands> event = () -> registrar;
            for (final Plugin plugin : loaded) {
                if (plugin.isEnabled()) {
                    ((JavaPlugin) plugin).getLifecycleManager().fire(LifecycleEvents.COMMANDS, event);
                }
            }
            logger.info("Done: " + loaded.stream().filter(Plugin::isEnabled).count() + " plugin(s) enabled. " + USAGE);
        });
    }

    /** Disables the plugins in reverse order and stops the main thread. */
    public void stop() {
        callOnMain(() -> {
            final List<Plugin> loaded = new ArrayList<>(List.of(pluginManager.getPlugins()));
            Collections.reverse(loaded);
            loaded.stream().filter(Plugin::isEnabled).forEach(pluginManager::disablePlugin);
            logger.info("Server stopped.");
            running = false;
        });
        Bukkit.setServer(null);
    }

    // ── Console ──────────────────────────────────────────────────────────────

    /**
     * Runs one console line on the main thread and waits for it (results that plugins send later
     * arrive later).
     *
     * @param line a console line (see {@link #USAGE}) or a command typed at the console
     */
    public void execute(final String line) {
        callOnMain(() -> runLine(line.stripLeading()));
    }

    private void runLine(final String line) {
        final String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "op" -> player(words[1]).op = true;
                case "perm" -> player(words[1]).permissions.add(words[2]);
                case "as" -> dispatch(onlinePlayer(words[1]), line.split("\\s+", 3)[2]);
                case "click" -> click(onlinePlayer(words[1]), Integer.parseInt(words[2]));
                case "world" -> world(words[1]).setCounts(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                case "complete" -> print("Suggestions: " + String.join(", ",
                        dispatcher.suggest(line.length() > 9 ? line.substring(9) : "", () -> console)));
                default -> dispatch(console, line);
            }
        } catch (final ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print(USAGE);
        } catch (final IllegalStateException e) {
            print(e.getMessage());
        }
    }

    private void dispatch(final CommandSender sender, final String line) {
        final String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, () -> sender);
        } catch (final CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage() + ": " + command, NamedTextColor.RED));
        } catch (final RuntimeException e) {
            logger.log(Level.SEVERE, "Command '" + command + "' failed", e);
            sender.sendMessage(Component.text("An internal error occurred while running this command", NamedTextColor.RED));
        }
    }

    private void join(final String name) {
        final StandInPlayer player = player(name);
        player.online = true;
        // The join message is fixed and printed before the event fires, so a listener cannot
        // change or hide it as it can in Paper through the event's join message.
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void click(final StandInPlayer player, final int slot) {
        final Inventory inventory = player.openInventory;
        if (inventory == null) {
            print(player.getName() + " has no inventory open");
            return;
        }
        // Only the event is fired: no item moves, whether it is cancelled or not, unlike on a
        // Paper server.
        pluginManager.callEvent(new InventoryClickEvent(player, inventory, slot));
    }

    private World world(final String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElseGet(() -> {
            final World world = new World(name);
            worlds.add(world);
            return world;
        });
    }

    /** @return the console, with what it was sent */
    public Sender console() {
        return console;
    }

    /**
     * @param name a player's name
     * @return that player, created (offline, not op) if new
     */
    public StandInPlayer player(final String name) {
        return players.computeIfAbsent(name, StandInPlayer::new);
    }

    private StandInPlayer onlinePlayer(final String name) {
        final StandInPlayer player = player(name);
        if (!player.online) {
            throw new IllegalStateException(name + " is not online");
        }
        return player;
    }

    /** @return every line printed so far */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    // ── Server ───────────────────────────────────────────────────────────────

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public double[] getTPS() {
        synchronized (tps) {
            return tps.clone();
        }
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Inventory createInventory(final InventoryHolder holder, final int size, final Component title) {
        return new Inventory(holder, size, title);
    }

    // ── Main thread ──────────────────────────────────────────────────────────

    private void tickLoop() {
        long last = System.nanoTime();
        while (running) {
            final long now = System.nanoTime();
            updateTps(now - last);
            last = now;
            Runnable job;
            while ((job = hostJobs.poll()) != null) {
                job.run();
            }
            scheduler.tick();
            LockSupport.parkNanos(50_000_000L - (System.nanoTime() - now));
        }
    }

    /** Each tick's rate (at most 20 a second) moves the 1, 5 and 15 minute averages. */
    private void updateTps(final long elapsedNanos) {
        final double rate = Math.min(20.0, 1e9 / Math.max(1, elapsedNanos));
        final double[] windowSeconds = {60, 300, 900};
        synchronized (tps) {
            for (int i = 0; i < tps.length; i++) {
                final double decay = Math.exp(-(elapsedNanos / 1e9) / windowSeconds[i]);
                tps[i] = tps[i] * decay + rate * (1 - decay);
            }
        }
    }

    private void callOnMain(final Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        final CompletableFuture<Void> done = new CompletableFuture<>();
        hostJobs.add(() -> {
            try {
                job.run();
                done.complete(null);
            } catch (final RuntimeException | Error e) {
                done.completeExceptionally(e);
            }
        });
        done.join();
    }

    // ── Output ───────────────────────────────────────────────────────────────

    private void print(final String line) {
        synchronized (output) {
            System.out.println(line);
            output.add(line);
        }
    }

    private Logger createLogger(final String name) {
        final Logger pluginLogger = Logger.getAnonymousLogger();
        pluginLogger.setUseParentHandlers(false);
        pluginLogger.addHandler(printer(name));
        return pluginLogger;
    }

    /** Prints log records as "[LEVEL] [NAME] message", with the stack trace; NAME null takes the logger's. */
    private Handler printer(final String name) {
        final SimpleFormatter formatter = new SimpleFormatter();
        return new Handler() {
            @Override
            public void publish(final LogRecord logRecord) {
                final String source = name != null ? name
                        : String.valueOf(logRecord.getLoggerName()).replaceAll(".*\\.", "");
                final StringBuilder line = new StringBuilder("[" + logRecord.getLevel() + "] [" + source + "] "
                        + formatter.formatMessage(logRecord));
                if (logRecord.getThrown() != null) {
                    final StringWriter trace = new StringWriter();
                    logRecord.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                print(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    // ── Senders ──────────────────────────────────────────────────────────────

    /** The console or a player: everything it is sent is kept as plain text and printed. */
    public class Sender implements CommandSender {

        private final String name;
        private final List<String> received = Collections.synchronizedList(new ArrayList<>());
        final Set<String> permissions = ConcurrentHashMap.newKeySet();
        volatile boolean op;

        Sender(final String name, final boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(final Component message) {
            final String text = PLAIN.serialize(message);
            received.add(text);
            print(this == console ? text : "[" + name + "] " + text);
        }

        /** An operator (and the console) has every permission; anyone else those given it by "perm". */
        @Override
        public boolean hasPermission(final String permission) {
            // Unlike Bukkit, permission defaults are ignored: a non-operator lacks even nodes that
            // default to true, and an operator has even those that default to false.
            return op || permissions.contains(permission);
        }

        @Override
        public String getName() {
            return name;
        }

        /** @return the plain text of every message sent so far */
        public List<String> received() {
            synchronized (received) {
                return List.copyOf(received);
            }
        }
    }

    /** A player; an inventory opened to it is printed: its title, then each filled slot. */
    public final class StandInPlayer extends Sender implements Player {

        private final UUID uniqueId;
        private volatile boolean online;
        private volatile Inventory openInventory;

        StandInPlayer(final String name) {
            super(name, false);
            this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public void openInventory(final Inventory inventory) {
            // Unlike Paper, no InventoryOpenEvent is fired and nothing is returned, and an
            // inventory already open is replaced without a close event.
            this.openInventory = inventory;
            print("[" + getName() + "] opened inventory: " + PLAIN.serialize(inventory.title()));
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                final ItemStack item = inventory.getItem(slot);
                if (item != null) {
                    final Component displayName = item.getItemMeta().displayName();
                    print("[" + getName() + "]   slot " + slot + ": "
                            + (displayName != null ? PLAIN.serialize(displayName) : item.getType().name()));
                    item.getItemMeta().lore().forEach(lore -> print("[" + getName() + "]       " + PLAIN.serialize(lore)));
                }
            }
        }

        @Override
        public void closeInventory() {
            // Paper fires an InventoryCloseEvent here; this stub only forgets the inventory.
            this.openInventory = null;
        }

        /** @return the inventory open to the player, or null */
        public Inventory openInventory() {
            return openInventory;
        }
    }

    /** A plugin jar's class loader that also finds the classes of the other plugins' jars, as Paper's do. */
    private static final class PluginClassLoader extends URLClassLoader {

        static {
            registerAsParallelCapable();
        }

        private final List<PluginClassLoader> plugins;

        PluginClassLoader(final URL jar, final List<PluginClassLoader> plugins) {
            super(new URL[] {jar}, StandInServer.class.getClassLoader());
            this.plugins = plugins;
        }

        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            try {
                return findOwnClass(name);
            } catch (final ClassNotFoundException notInThisJar) {
                for (final PluginClassLoader other : plugins) {
                    try {
                        if (other != this) {
                            return other.findOwnClass(name);
                        }
                    } catch (final ClassNotFoundException notInThatJar) {
                        // try the next plugin
                    }
                }
                throw notInThisJar;
            }
        }

        private Class<?> findOwnClass(final String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                final Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }
}
