// Stand-in for a Paper server with Vault (see README): loads plug-in jars through their plugin.yml, runs
// the scheduler at 20 ticks a second, holds one world and one player, and reads commands from stdin.
// It is not a Minecraft server.
package com.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, BukkitScheduler, PluginManager, ServicesManager, Economy, CommandSender {
    private final File folder;
    private final Logger logger = Logger.getLogger("Server");
    private final StandInWorld world = new StandInWorld("world");
    private final StandInPlayer player;
    private final TreeMap<Integer, StandInWorld.StandInMap> maps = new TreeMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<UUID, Double> balances = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private volatile boolean running = true;
    private long tick;
    private long sequence;
    private boolean ticking;

    private record Task(long due, long sequence, Runnable work) implements BukkitTask, Comparable<Task> {
        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(sequence, other.sequence);
        }
    }

    /** A server in folder; with vault, a plain in-memory economy provider is registered as Vault does. */
    public StandInServer(File folder, boolean vault) {
        this.folder = folder;
        this.player = new StandInPlayer(this, "Steve", new Location(world, 0.5, StandInWorld.GROUND, 0.5));
        if (vault) {
            register(Economy.class, this, null, ServicePriority.Normal);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"), true);
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        server.start(jars == null ? new File[0] : jars);
        server.print("Ready. Type /itp help, or a server command (setblock, tp, op, deop, perm, balance,"
                + " inventory, entities, map, tab, join, stop).");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                server.run(line.stripLeading());
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads and enables each plug-in (a jar or a class folder), then lets the player join. */
    public void start(File... pluginFiles) throws Exception {
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                            + (record.getThrown() == null ? "" : " " + record.getThrown()));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        File mapFile = new File(folder, "maps.txt");
        if (mapFile.isFile()) {
            for (String id : Files.readAllLines(mapFile.toPath())) {
                maps.put(Integer.parseInt(id.trim()), new StandInWorld.StandInMap(Integer.parseInt(id.trim())));
            }
        }
        mainThread.start();
        JavaPluginLoader loader = new JavaPluginLoader(this);
        for (File file : pluginFiles) {
            onMain(() -> {
                try {
                    Plugin plugin = loader.loadPlugin(file);
                    readDescription(plugin);
                    logger.info("Enabling " + file.getName());
                    plugins.add(plugin);
                    plugin.onEnable();
                } catch (Throwable exception) {
                    logger.log(Level.SEVERE, "Could not enable " + file.getName(), exception);
                }
            });
        }
        run("join");
    }

    /** Reads commands and permission defaults; permission nodes hold dots, so plain YAML maps are read. */
    @SuppressWarnings("unchecked")
    private void readDescription(Plugin plugin) throws Exception {
        // Only command names and permission defaults are taken from plugin.yml. A command's
        // aliases, usage, description and permission are never set, so PluginCommand.execute has
        // no permission to test, unlike on a Bukkit server.
        try (InputStream in = ((JavaPlugin) plugin).getResource("plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            constructor.setAccessible(true);
            for (String name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
                commands.put(name.toLowerCase(Locale.ROOT), constructor.newInstance(name, plugin));
            }
            ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, values) ->
                    permissionDefaults.put(node, String.valueOf(values.getOrDefault("default", "op"))));
        }
    }

    /** Runs a typed line on the main thread and waits for it. */
    public void run(String line) {
        print("> " + line);
        onMain(() -> dispatch(line));
    }

    /** Waits until no main-thread task is queued and no async task runs. */
    public void awaitIdle() throws InterruptedException {
        for (int quiet = 0, waited = 0; quiet < 3; waited++) {
            Thread.sleep(50);
            synchronized (tasks) {
                quiet = tasks.isEmpty() && !ticking && asyncRunning.get() == 0 ? quiet + 1 : 0;
            }
            if (waited > 1200) {
                throw new IllegalStateException("The server did not become idle");
            }
        }
    }

    /** Everything the server printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void stop() throws Exception {
        onMain(() -> {
            for (Plugin plugin : plugins) {
                plugin.onDisable();
            }
        });
        running = false;
        mainThread.join();
        async.shutdown();
        async.awaitTermination(30, TimeUnit.SECONDS);
        folder.mkdirs();
        // Only map ids are kept across a restart. A Minecraft server also saves each map's pixels
        // with the world.
        Files.write(new File(folder, "maps.txt").toPath(), maps.keySet().stream().map(String::valueOf).toList());
    }

    void print(String line) {
        String plain = line.replaceAll("\u00A7[0-9A-Fa-fK-Ok-oRrXx]", "");
        output.add(plain);
        System.out.println(plain);
    }

    boolean permissionDefault(String node, boolean op) {
        // Only true, false, not op, notop and !op differ from the operator flag. Other spellings
        // that Bukkit's PermissionDefault accepts, such as notoperator, count as op here.
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    static String describe(ItemStack item) {
        if (item == null) {
            return "empty";
        }
        return item.getType() + (item.getItemMeta() instanceof MapMeta meta && meta.getMapView() != null
                ? " map " + meta.getMapView().getId() : "");
    }

    private void dispatch(String line) {
        try {
            if (line.startsWith("/")) {
                dispatchCommand(player, line.substring(1));
            } else if (commands.containsKey(line.split(" ")[0].toLowerCase(Locale.ROOT))) {
                dispatchCommand(this, line);
            } else {
                serverCommand(line.split("\\s+"), line);
            }
        } catch (RuntimeException exception) {
            print("Error: " + exception);
        }
    }

    private void dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void serverCommand(String[] args, String line) {
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "setblock" -> {
                world.getBlockAt(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]))
                        .setType(Material.valueOf(args[4].toUpperCase(Locale.ROOT)));
                print("Block set.");
            }
            case "tp" -> {
                player.location = new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                        Double.parseDouble(args[3]));
                if (args.length >= 6) {
                    player.yaw = Float.parseFloat(args[4]);
                    player.pitch = Float.parseFloat(args[5]);
                }
                print("Teleported Steve.");
            }
            case "op", "deop" -> {
                player.op = args[0].equalsIgnoreCase("op");
                print("Steve is " + (player.op ? "" : "no longer ") + "an operator.");
            }
            case "perm" -> {
                player.grants.put(args[1].substring(1), args[1].startsWith("+"));
                print("Permission " + args[1] + " set for Steve.");
            }
            case "balance" -> {
                balances.put(player.getUniqueId(), Double.parseDouble(args[1]));
                print("Steve's balance is " + getBalance(player) + ".");
            }
            case "inventory" -> {
                for (int slot = 0; slot < player.getSize(); slot++) {
                    if (player.getItem(slot) != null) {
                        print("slot " + slot + ": " + describe(player.getItem(slot)));
                    }
                }
                print("Balance: " + getBalance(player));
            }
            case "entities" -> world.entities.forEach(entity -> print(entity instanceof StandInWorld.StandInFrame frame
                    ? frame.describe("frame", frame.getItem())
                    : entity.describe("item", ((StandInWorld.StandInItem) entity).getItemStack())));
            case "map" -> {
                StandInWorld.StandInMap map = maps.get(Integer.parseInt(args[1]));
                if (map == null) {
                    print("No map " + args[1] + ".");
                    return;
                }
                try {
                    ImageIO.write(map.render(player), "png", new File(args[2]));
                    print("Wrote map " + args[1] + " to " + args[2] + ".");
                } catch (IOException exception) {
                    print("Could not write " + args[2] + ": " + exception.getMessage());
                }
            }
            case "tab" -> {
                String[] parts = line.substring(4).stripLeading().replaceFirst("^/", "").split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
                print("Completions: " + (command == null ? List.of()
                        : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
            }
            case "join" -> {
                player.online = true;
                callEvent(new PlayerJoinEvent(player, "Steve joined the game"));
                print("Steve joined the game at " + player.location.getX() + " " + player.location.getY() + " "
                        + player.location.getZ() + ".");
            }
            default -> print("Unknown server command: " + args[0]);
        }
    }

    private void callEvent(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException exception) {
                        logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), exception);
                    }
                }
            }
        }
    }

    private void onMain(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        runTask(null, () -> {
            try {
                work.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private void tickLoop() {
        long start = System.nanoTime();
        while (running) {
            long wait = start + (tick + 1) * 50_000_000L - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    return;
                }
            }
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                tick++;
                while (!tasks.isEmpty() && tasks.peek().due() <= tick) {
                    due.add(tasks.poll());
                }
                ticking = !due.isEmpty();
            }
            for (Task task : due) {
                try {
                    task.work().run();
                } catch (Throwable exception) {
                    logger.log(Level.SEVERE, "Task threw an exception", exception);
                }
            }
            synchronized (tasks) {
                ticking = false;
            }
        }
    }

    /**
     * The plugin argument is ignored, so a null or disabled plugin is accepted. Bukkit's scheduler
     * throws for either.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        synchronized (tasks) {
            Task scheduled = new Task(tick + Math.max(1, delay), sequence++, task);
            tasks.add(scheduled);
            return scheduled;
        }
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncRunning.incrementAndGet();
        async.execute(() -> {
            try {
                task.run();
            } catch (Throwable exception) {
                logger.log(Level.SEVERE, "Async task threw an exception", exception);
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return new Task(tick, -1, task);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    /**
     * Each service keeps one provider, the last one registered, whatever its priority. Bukkit
     * keeps every provider, and getRegistration returns the highest-priority one.
     */
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public synchronized double getBalance(OfflinePlayer who) {
        return balances.getOrDefault(who.getUniqueId(), 0.0);
    }

    @Override
    public synchronized boolean has(OfflinePlayer who, double amount) {
        return getBalance(who) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer who, double amount) {
        if (amount < 0 || !has(who, amount)) {
            return new EconomyResponse(0, getBalance(who), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        }
        balances.put(who.getUniqueId(), getBalance(who) - amount);
        return new EconomyResponse(amount, getBalance(who), EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer who, double amount) {
        balances.put(who.getUniqueId(), getBalance(who) + amount);
        return new EconomyResponse(amount, getBalance(who), EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized MapView getMap(int id) {
        return maps.get(id);
    }

    @Override
    public synchronized MapView createMap(World in) {
        int id = maps.isEmpty() ? 0 : maps.lastKey() + 1;
        StandInWorld.StandInMap map = new StandInWorld.StandInMap(id);
        maps.put(id, map);
        return map;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    @Override
    public void sendMessage(String message) {
        print("[to console] " + message);
    }

    @Override
    public boolean hasPermission(String name) {
        return permissionDefault(name, true);
    }
}
