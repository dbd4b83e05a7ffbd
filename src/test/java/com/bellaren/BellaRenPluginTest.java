/*
 * Exercises the plug-in end to end. Each test builds a fresh StubServer in a temporary folder,
 * loads the plug-in from the test class path, and places a player named Steve and a cow at the
 * origin. Tests then drive it through console or player command lines, server ticks and leash
 * calls. They check the replies, the settings file under plugins/BellaRen, the plug-in's leash
 * map, and where mobs and dropped items end up. A test may call start(boolean) again to rebuild
 * the server with the plain unleash event, and @AfterEach stops whichever server was built last.
 */
package com.bellaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubServer;

/** Drives the plug-in as the stand-in server loads it from the class path. */
class BellaRenPluginTest {
    /**
     * JUnit gives each test its own empty folder, so every test starts with no settings file and
     * sees only the values it writes itself.
     */
    @TempDir
    Path root;
    StubServer server;
    BellaRenPlugin plugin;
    Player steve;
    LivingEntity cow;

    @BeforeEach
    void start() throws Exception {
        start(false);
    }

    /**
     * plainUnleash picks the unleash event the server fires: true gives the plain
     * EntityUnleashEvent, false the cancellable kind, as Console's --plain-unleash option
     * describes.
     */
    void start(boolean plainUnleash) throws Exception {
        server = new StubServer(root, plainUnleash);
        plugin = (BellaRenPlugin) server.load(getClass().getClassLoader());
        steve = server.join("Steve", 0, 0, 0);
        cow = server.summon("cow", 0, 0, 0);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs a command line as the console and gives back the replies, one a line. */
    String console(String line) {
        // Clearing first makes the reply hold only this line's output, not that of earlier
        // commands.
        server.getConsole().getMessages().clear();
        server.dispatch(server.getConsole(), line);
        return String.join("\n", server.getConsole().getMessages());
    }

    String settings() throws Exception {
        return Files.readString(root.resolve("plugins/BellaRen/settings.txt"));
    }

    /**
     * The cow stays at the origin, so x is the leash length that the next tick sees.
     */
    void leashAndMove(double x) {
        server.leash(steve, cow);
        steve.teleport(new Location(server.getWorld(), x, 0, 0));
    }

    List<Item> leads() {
        // Counts every Item entity without checking for Material.LEAD.
        return server.getWorld().getEntities().stream().filter(e -> e instanceof Item).map(e -> (Item) e).toList();
    }

    @Test
    void enableWritesDefaultsAndServesBothNames() throws Exception {
        for (String line : List.of("enabled=true", "max-distance=-1", "elastic=true", "elastic-start=8",
                "teleport-distance=30", "pull-strength=0.45")) {
            // Matching with the trailing newline pins the whole value, so a saved -1.0 would not
            // pass for max-distance=-1.
            assertTrue(settings().contains(line + "\n"), line);
        }
        assertTrue(console("bellaren info").contains("BellaRen Info"));
        assertTrue(console("le info").contains("BellaRen Info"));
    }

    @Test
    void helpForNoOrUnknownSubcommandAndRefusalWithoutPermission() {
        // Both a missing subcommand and an unknown one are expected to print the help, which
        // mentions /le elastic teleport.
        assertTrue(console("le").contains("/le elastic teleport"));
        assertTrue(console("le bogus").contains("/le elastic teleport"));
        // Steve is not op, and a stub Player has permissions only as op, so he gets exactly the
        // one refusal line.
        server.dispatch(steve, "le info");
        assertEquals(List.of("§c✖ У вас нет прав для использования этой команды."), steve.getMessages());
    }

    @Test
    void reloadReadsHandEditedValues() throws Exception {
        // Writes the file directly, so only le reload can bring these values in.
        Files.writeString(root.resolve("plugins/BellaRen/settings.txt"), "enabled=false\nmax-distance=25\nelastic=false\n");
        String reply = console("le reload");
        assertTrue(reply.contains("Включен: §fНет") && reply.contains("25.0 блоков") && reply.contains("Эластичный: §fНет"), reply);
        assertFalse(plugin.getConfigManager().isEnabled());
    }

    @Test
    void setSavesNumbersAndRefusesText() throws Exception {
        assertTrue(console("le set 20").contains("20.0 блоков"));
        assertTrue(settings().contains("max-distance=20.0"));
        // A negative distance is expected to mean no limit and to be saved as -1, not -5.0.
        assertTrue(console("le set -5").contains("Бесконечно"));
        assertTrue(settings().contains("max-distance=-1\n"));
        assertEquals("§c✖ Неверное число: abc", console("le set abc"));
        // The refused text leaves the file as the previous set left it.
        assertTrue(settings().contains("max-distance=-1\n"));
        assertTrue(console("le set").contains("Использование: /le set"));
    }

    @Test
    void toggleFlipsAndSaves() throws Exception {
        assertTrue(console("le toggle").contains("Выключен"));
        assertTrue(settings().contains("enabled=false"));
        assertTrue(console("le toggle").contains("Включен"));
        assertTrue(settings().contains("enabled=true"));
    }

    @Test
    void elasticSettings() throws Exception {
        assertTrue(console("le elastic toggle").contains("Выключен"));
        assertTrue(settings().contains("elastic=false"));
        // 0.5 is below the minimum of 1, so the start stays at its default of 8.0.
        assertEquals("§c✖ Минимум: 1 блок", console("le elastic start 0.5"));
        assertEquals(8.0, plugin.getConfigManager().getElasticStart());
        // 5 is expected to be capped to 2.0, both in the reply and in the file.
        assertEquals("§a✔ Сила притяжения: §f2.0", console("le elastic strength 5"));
        assertTrue(settings().contains("pull-strength=2.0"));
        assertTrue(console("le elastic teleport -1").contains("Отключена"));
        // Unlike max-distance, a negative teleport distance is expected to be saved as -1.0.
        assertTrue(settings().contains("teleport-distance=-1.0"));
        assertEquals("§c✖ Неизвестная подкоманда: bogus", console("le elastic bogus"));
    }

    @Test
    void infoShowsCurrentValues() {
        // A start other than the default 8.0 shows that info reads the live value.
        console("le elastic start 12");
        String info = console("le info");
        assertTrue(info.contains("Версия: §f1.0") && info.contains("Макс. дистанция: §aБесконечно")
                && info.contains("Начало подтягивания: §f12.0") && info.contains("Сила притяжения: §f0.45")
                && info.contains("Телепортация: §f30.0"), info);
    }

    @Test
    void tabCompletionByPrefixForAdminsOnly() {
        // Completion works by prefix: el gives only elastic, st gives start then strength, and 5
        // after set gives 50.
        assertEquals(List.of("elastic"), server.tabComplete(server.getConsole(), "le el"));
        assertEquals(List.of("start", "strength"), server.tabComplete(server.getConsole(), "le elastic st"));
        assertEquals(List.of("50"), server.tabComplete(server.getConsole(), "le set 5"));
        // A non-op is offered nothing, even for an empty subcommand.
        assertEquals(List.of(), server.tabComplete(steve, "le "));
    }

    @Test
    void trackedLeashIsPulledTowardTheHolder() {
        leashAndMove(12);
        // The map goes from mob id to holder id.
        assertEquals(steve.getUniqueId(), plugin.getLeashListener().getLeashMap().get(cow.getUniqueId()));
        server.tick();
        // The task set the velocity (0.27, 0.15, 0); the world then moved the mob by it.
        Location at = cow.getLocation();
        assertEquals(0.27, at.getX(), 1e-9);
        assertEquals(0.15, at.getY(), 1e-9);
        assertTrue(cow.isLeashed());

        // Tied to a fence, the mob is held by the knot, not drawn after the player.
        Entity knot = server.hitch(steve, 0, 0, 0);
        steve.teleport(new Location(server.getWorld(), 40, 0, 0));
        server.tick();
        assertEquals(knot.getUniqueId(), plugin.getLeashListener().getLeashMap().get(cow.getUniqueId()));
        assertTrue(cow.getLocation().distance(knot.getLocation()) < 1, cow.getLocation().toString());
    }

    @Test
    void cancelledLeashIsNotTracked() {
        // Cancels every leash event; the cow must then stay free and untracked.
        server.registerEvents(new Listener() {
            @EventHandler
            public void cancel(PlayerLeashEntityEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        server.leash(steve, cow);
        assertFalse(cow.isLeashed());
        assertTrue(plugin.getLeashListener().getLeashMap().isEmpty());
    }

    @Test
    void farMobIsTeleportedShortOfTheHolder() {
        // 40 blocks is past the default teleport distance of 30; the cow is expected at x 36, 4
        // blocks short of Steve, on the ground.
        leashAndMove(40);
        server.tick();
        Location at = cow.getLocation();
        assertEquals(36, at.getX(), 1e-9);
        assertEquals(0, at.getY(), 1e-9);
    }

    @Test
    void leashHoldsWithinMaximumOnCancellableEvent() {
        // With a maximum of 15 and a 12-block leash, the cancellable unleash event is expected to
        // keep the leash and drop no lead.
        console("le set 15");
        leashAndMove(12);
        server.tick();
        assertTrue(cow.isLeashed());
        assertTrue(leads().isEmpty());
    }

    @Test
    void leashIsTiedAgainOnPlainEvent() throws Exception {
        // Replaces the server from @BeforeEach with one that fires the plain event; @AfterEach
        // stops the new one.
        server.stop();
        start(true);
        // A lead already lying by the cow and aged 5 ticks must survive when the lead from the
        // broken leash is cleared.
        Item oldLead = server.getWorld().dropItem(cow.getLocation(), new ItemStack(Material.LEAD));
        for (int i = 0; i < 5; i++) server.tick();
        leashAndMove(12);
        server.tick();
        // The plain event cannot be cancelled, so the leash breaks and a second lead appears; once
        // Steve is 5 blocks away, the next tick should tie the leash again and remove only the new
        // lead.
        assertFalse(cow.isLeashed());
        assertEquals(2, leads().size());
        steve.teleport(new Location(server.getWorld(), 5, 0, 0));
        server.tick();
        assertTrue(cow.isLeashed());
        assertEquals(List.of(oldLead), leads());
    }

    @Test
    void leashBreaksBeyondMaximumOrWhenToggledOff() {
        // A maximum of 15 is below the 20-block gap, so the leash breaks, one lead drops and
        // tracking stops.
        console("le set 15");
        leashAndMove(20);
        server.tick();
        assertFalse(cow.isLeashed());
        assertEquals(1, leads().size());
        assertTrue(plugin.getLeashListener().getLeashMap().isEmpty());

        // With the plug-in toggled off, even a 12-block leash is expected to break and go
        // untracked.
        console("le toggle");
        leashAndMove(12);
        server.tick();
        assertFalse(cow.isLeashed());
        assertTrue(plugin.getLeashListener().getLeashMap().isEmpty());
    }

    @Test
    void settingsFileRules() throws Exception {
        // Raising the start to 12 first shows that a bad value later falls back to the default
        // 8.0, not to the last value.
        console("le elastic start 12");
        List<String> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Attached only around the reload, the handler keeps WARNING messages alone.
        plugin.getLogger().addHandler(handler);
        // Expected results: the # line, the blank line, the line without = and the unknown key are
        // skipped silently; MAX-Distance = 25 is read despite its case and spaces;
        // elastic=true=yes does not count as true; abc gives the one warning; 5 is capped to 2.0.
        Files.writeString(root.resolve("plugins/BellaRen/settings.txt"), String.join("\n", "# max-distance=99", "",
                "no separator", "colour=red", "MAX-Distance = 25", "elastic=true=yes", "elastic-start=abc",
                "pull-strength=5"));
        console("le reload");
        plugin.getLogger().removeHandler(handler);

        ConfigManager config = plugin.getConfigManager();
        assertEquals(25, config.getMaxDistance());
        assertFalse(config.isElastic());
        assertEquals(8.0, config.getElasticStart());
        assertEquals(List.of("Неверное значение elastic-start: abc"), warnings);
        assertEquals(2.0, config.getPullStrength());
    }

    @Test
    void elasticTaskDropsGoneOrUnleashedMobsAndKeepsOtherWorlds() {
        LivingEntity sheep = server.summon("sheep", 0, 0, 0);
        LivingEntity pig = server.summon("pig", 0, 0, 0);
        for (LivingEntity mob : List.of(cow, sheep, pig)) server.leash(steve, mob);
        // The removed cow and the sheep, freed without an event, are expected to be dropped from
        // the map.
        cow.remove();
        sheep.setLeashHolder(null);
        // Location.distance throws for different worlds, so the run passes only if that does not
        // escape the task; the pig is expected to be kept.
        pig.teleport(new Location(new org.bukkit.World("nether"), 0, 0, 0));
        new ElasticLeashTask(plugin).run();
        assertEquals(List.of(pig.getUniqueId()), List.copyOf(plugin.getLeashListener().getLeashMap().keySet()));
    }

    @Test
    void elasticTaskIdlesWhenPluginOrElasticIsOff() {
        server.leash(steve, cow);
        // Unleashing directly fires no event, so the map keeps the cow; the entry survives only if
        // the task skips its checks while switched off.
        cow.setLeashHolder(null);
        console("le toggle");
        new ElasticLeashTask(plugin).run();
        console("le toggle");
        // With the plug-in back on but elastic off, the task should still not prune.
        console("le elastic toggle");
        new ElasticLeashTask(plugin).run();
        assertEquals(1, plugin.getLeashListener().getLeashMap().size());
    }
}
