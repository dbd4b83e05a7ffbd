// Stand-in for a Minecraft server of the Bukkit family, not a real one: it loads plug-ins as a server
// does, runs their tasks, fires their events and commands, and keeps one flat world with its mobs,
// players, leashes and dropped items. It does only what the plug-in's jobs need.
package stubserver;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityUnleashEvent;
import org.bukkit.event.entity.EntityUnleashEvent.UnleashReason;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StubServer implements Server, PluginManager, BukkitScheduler {
    /** A leashed mob farther than this from its holder breaks the leash. */
    public static final double LEASH_LENGTH = 10;
    private static final Logger LOG = Logger.getLogger("Server");

    private final Path root;
    private final boolean plainUnleash;
    private final World world = new World("world");
    private final ConsoleSender console = new ConsoleSender();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int mobCount;

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private static final class Task {
        final Runnable job;
        final long period;
        long next;

        Task(Runnable job, long next, long period) {
            this.job = job;
            this.next = next;
            this.period = period;
        }
    }

    /**
     * @param root         the folder that holds plugins/
     * @param plainUnleash fire the plain EntityUnleashEvent, as servers before 1.20.2 do, instead of
     *                     the cancellable kind
     */
    public StubServer(Path root, boolean plainUnleash) {
        this.root = root;
        this.plainUnleash = plainUnleash;
        Bukkit.setServer(this);
    }

    /** Loads and enables the plug-in of every jar in plugins/. */
    public void loadPlugins() throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : jars) {
                load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader()));
            }
        }
    }

    /**
     * Reads plugin.yml from the class loader, creates the main class, hands it its data folder
     * plugins/NAME, its logger and its commands, and enables it.
     */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        LOG.info("Loading " + description.getName() + " v" + description.getVersion());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> declared = new HashMap<>();
        description.getCommands().forEach((name, settings) -> {
            Object aliases = settings == null ? null : settings.get("aliases");
            List<String> names = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases));
            PluginCommand command = new PluginCommand(name, names);
            declared.put(name, command);
            commands.put(name.toLowerCase(), command);
            names.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        });
        plugin.init(this, description, root.resolve("plugins").resolve(description.getName()).toFile(), declared);
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Entity getEntity(UUID id) { return world.getEntity(id); }

    @Override
    public String getVersion() { return "stand-in server 1.0"; }

    public World getWorld() { return world; }

    public ConsoleSender getConsole() { return console; }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Hands the event to each handler of its type, LOWEST first and MONITOR last. */
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.listener(), e);
            }
        }
        return event;
    }

    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(new Task(task, currentTick + 1, 0));
    }

    @Override
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    /** One tick: the tasks that are due, in the order they were scheduled, then the world. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.next > currentTick) continue;
            if (task.period > 0) {
                task.next += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.job.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "A task threw", e);
            }
        }
        for (Entity entity : world.getEntities()) {
            if (!entity.isValid()) continue;
            entity.tick();
            if (entity instanceof LivingEntity mob && mob.isLeashed()
                    && mob.getLocation().distance(mob.getLeashHolder().getLocation()) > LEASH_LENGTH) {
                unleash(mob, UnleashReason.DISTANCE);
            }
        }
    }

    public Player join(String name, double x, double y, double z) {
        return world.addEntity(new Player(new Location(world, x, y, z), name));
    }

    /** Spawns a mob named after its type and a number, such as cow1. */
    public LivingEntity summon(String type, double x, double y, double z) {
        return world.addEntity(new LivingEntity(new Location(world, x, y, z), type + ++mobCount));
    }

    /** The entity of that name, or null. */
    public Entity find(String name) {
        return world.getEntities().stream().filter(e -> e.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A player leashes a mob: unless a handler cancels the event, the mob is leashed to the player. */
    public void leash(Player player, LivingEntity mob) {
        tie(mob, player);
    }

    /** Fires the leash event and, unless a handler cancels it, leashes the mob to the holder. */
    private void tie(LivingEntity mob, Entity holder) {
        if (!callEvent(new PlayerLeashEntityEvent(mob, holder)).isCancelled()) {
            mob.setLeashHolder(holder);
        }
    }

    /**
     * A player ties the mobs they hold to a fence post at x y z: a knot appears there and, unless a
     * handler cancels the event, each mob is leashed to it.
     */
    public Entity hitch(Player player, double x, double y, double z) {
        Entity knot = world.addEntity(new Entity(new Location(world, x, y, z), "knot" + ++mobCount));
        for (Entity entity : world.getEntities()) {
            if (entity instanceof LivingEntity mob && mob.getLeashHolder() == player) {
                tie(mob, knot);
            }
        }
        return knot;
    }

    /** Fires the unleash event and, unless it is cancelled, takes the leash off; a broken leash drops a lead. */
    public void unleash(LivingEntity mob, UnleashReason reason) {
        if (!mob.isLeashed()) return;
        EntityUnleashEvent event = callEvent(plainUnleash ? new EntityUnleashEvent(mob, reason)
                : new CancellableUnleashEvent(mob, reason));
        if (event instanceof Cancellable c && c.isCancelled()) return;
        mob.setLeashHolder(null);
        if (reason == UnleashReason.DISTANCE) {
            world.dropItem(mob.getLocation(), new ItemStack(Material.LEAD));
        }
    }

    /** Runs a command line for the sender; its first word names the command or an alias. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" ");
        PluginCommand command = commandFor(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The command that a line's first word names or aliases, with or without its slash, in any case. */
    private PluginCommand commandFor(String word) {
        return commands.get(word.replaceFirst("^/", "").toLowerCase());
    }

    /** What tab completion offers for the last word of a partial command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = commandFor(words[0]);
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The unleash event as Paper fires it from 1.20.2 on: the same event, cancellable. */
    public static class CancellableUnleashEvent extends EntityUnleashEvent implements Cancellable {
        private boolean cancelled;

        public CancellableUnleashEvent(Entity entity, UnleashReason reason) {
            super(entity, reason);
        }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void setCancelled(boolean cancel) { cancelled = cancel; }
    }

    /** The server console: it holds every permission. */
    public static class ConsoleSender implements CommandSender {
        private final List<String> messages = new ArrayList<>();

        /** Every message the console was sent, as sent. */
        public List<String> getMessages() { return messages; }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println(message.replaceAll("§.", ""));
        }
    }
}
