// Stand-in for a Minecraft server's console, not a real one: starts the stand-in server in the
// current folder, ticks it 20 times a second on the main thread and runs the console's lines there.
package stubserver;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityUnleashEvent.UnleashReason;

public final class Console {
    private static final String HELP = "Console: join <player> x y z | op <player> | summon <type> x y z"
            + " | tp <entity> x y z | leash <player> <mob> | hitch <player> x y z | unleash <mob> | list | as <player> <command line>"
            + " | tab <partial line> | tab-as <player> <partial line> | stop | any other line: a server command";

    private Console() {
    }

    /** Arguments: --plain-unleash fires the plain EntityUnleashEvent instead of the cancellable kind. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        StubServer server = new StubServer(Path.of(""), Arrays.asList(args).contains("--plain-unleash"));
        server.loadPlugins();
        out.println(HELP);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += 50_000_000L;
            } else if (!run(server, line)) {
                break;
            }
        }
        server.stop();
    }

    /** Runs one console line; false for stop. */
    private static boolean run(StubServer server, String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> { return false; }
                case "join" -> System.out.println("Joined: " + server.join(words[1], number(words, 2), number(words, 3), number(words, 4)).getName());
                case "op" -> ((Player) server.find(words[1])).setOp(true);
                case "summon" -> System.out.println("Summoned: " + server.summon(words[1], number(words, 2), number(words, 3), number(words, 4)).getName());
                case "tp" -> server.find(words[1]).teleport(new Location(server.getWorld(), number(words, 2), number(words, 3), number(words, 4)));
                case "leash" -> server.leash((Player) server.find(words[1]), (LivingEntity) server.find(words[2]));
                case "hitch" -> System.out.println("Tied to: " + server.hitch((Player) server.find(words[1]), number(words, 2), number(words, 3), number(words, 4)).getName());
                case "unleash" -> server.unleash((LivingEntity) server.find(words[1]), UnleashReason.PLAYER_UNLEASH);
                // Prints every entity with its place, velocity, holder and item data, whereas the
                // vanilla list command names only online players.
                case "list" -> server.getWorld().getEntities().forEach(entity -> System.out.println(describe(entity)));
                case "as" -> server.dispatch((Player) server.find(words[1]), rest(line, 2));
                case "tab" -> System.out.println(server.tabComplete(server.getConsole(), rest(line, 1)));
                case "tab-as" -> System.out.println(server.tabComplete((Player) server.find(words[1]), rest(line, 2)));
                default -> server.dispatch(server.getConsole(), line);
            }
        } catch (RuntimeException e) {
            System.out.println("Could not run \"" + line + "\": " + e + "\n" + HELP);
        }
        return true;
    }

    private static double number(String[] words, int index) {
        return Double.parseDouble(words[index]);
    }

    /** The line after its first count words, as typed. */
    private static String rest(String line, int count) {
        return line.stripLeading().split(" ", count + 1)[count];
    }

    private static String describe(Entity entity) {
        String text = entity.getName() + " at " + entity.getLocation() + ", velocity " + entity.getVelocity();
        if (entity instanceof LivingEntity mob && mob.isLeashed()) {
            text += ", leashed to " + mob.getLeashHolder().getName();
        }
        if (entity instanceof Item item) {
            text += ", " + item.getItemStack().getType() + ", ticks lived " + item.getTicksLived();
        }
        return text;
    }
}
