/*
 * Bukkit plugin entry point. On enable it builds and loads the ConfigManager from the plugin data
 * folder, registers LeashListener, schedules ElasticLeashTask, wires the /bellaren executor and
 * tab completer, and logs a boxed summary of the settings. Each subcommand is gated by the
 * bellaren.admin permission and changes the shared ConfigManager, saving it right away, while
 * reload rereads it. The config is loaded before the listener and task are constructed, so
 * getConfigManager returns a loaded manager by the time either of them holds the plugin.
 */
package com.bellaren;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. It loads the config, registers the leash listener, starts the elastic task
 * and handles the /bellaren command.
 */
public class BellaRenPlugin extends JavaPlugin {
    
    /**
     * Shared settings holder read by the command handlers and reachable by other classes through
     * getConfigManager. It is null until onEnable runs.
     */
    private ConfigManager configManager;
    private LeashListener leashListener;
    private ElasticLeashTask elasticTask;

    @Override
    public void onEnable() {
        // Инициализация конфигурации
        configManager = new ConfigManager(getDataFolder().toPath(), getLogger());
        // Loaded before anything else because the summary lines below already read max distance
        // and the elastic flag.
        configManager.load();
        
        // Регистрация слушателя событий
        leashListener = new LeashListener(this);
        getServer().getPluginManager().registerEvents(leashListener, this);
        
        // Запуск задачи эластичного поводка
        elasticTask = new ElasticLeashTask(this);
        // The first run comes one tick after scheduling, and later runs follow at the period given
        // as the third argument.
        elasticTask.runTaskTimer(this, 1L, 2L); // Каждые 2 тика (10 раз в секунду)
        
        // Регистрация команды
        if (getCommand("bellaren") != null) {
            // getCommand returns null when the command is not declared in the plugin descriptor,
            // so the guard skips wiring in that case. The method references fit CommandExecutor
            // and TabCompleter because their signatures match.
            getCommand("bellaren").setExecutor(this::onCommand);
            getCommand("bellaren").setTabCompleter(this::onTabComplete);
        }
        
        // A negative max distance means unlimited and gets the unlimited label. Otherwise the
        // number is printed with its unit, so 20 becomes the text "20.0 блоков".
        String distStr = configManager.getMaxDistance() < 0 ? "Бесконечно" : configManager.getMaxDistance() + " блоков";
        String elasticStr = configManager.isElastic() ? "Да" : "Нет";
        
        getLogger().info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        getLogger().info("║   BellaRen v" + getDescription().getVersion() + " запущен!        ║");
        // The prefix is 20 characters, and padding the value to 18 puts the closing bar at column
        // 38. For example "20.0 блоков" is 11 characters and gets 7 spaces.
        getLogger().info("║   Макс. дистанция: " + padRight(distStr, 18) + "║");
        // This prefix is one character longer (21) than the one above, so the value is padded to
        // 17 to reach the same 38-column width. The version line above is not padded, so its bar
        // moves with the version length.
        getLogger().info("║   Эластичный режим: " + padRight(elasticStr, 17) + "║");
        getLogger().info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
    }

    @Override
    public void onDisable() {
        getLogger().info("BellaRen выключен!");
    }

    /**
     * Always returns true, so Bukkit never prints a usage string from the descriptor. Senders
     * without permission get only the denial message, and no subcommand runs.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("bellaren.admin")) {
            sender.sendMessage("§c✖ У вас нет прав для использования этой команды.");
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Subcommands match case-insensitively. Anything unrecognised falls through to the general
        // help.
        switch (args[0].toLowerCase()) {
            case "reload":
                // Rereads the file, replacing the in-memory values. The other subcommands save
                // right after each change, so no edit is lost here.
                configManager.load();
                String distStr = configManager.getMaxDistance() < 0 ? "Бесконечно" : configManager.getMaxDistance() + " блоков";
                sender.sendMessage("§a✔ Конфигурация перезагружена!");
                sender.sendMessage("§7  Включен: §f" + (configManager.isEnabled() ? "Да" : "Нет"));
                sender.sendMessage("§7  Макс. дистанция: §f" + distStr);
                sender.sendMessage("§7  Эластичный: §f" + (configManager.isElastic() ? "Да" : "Нет"));
                break;

            case "set":
                if (args.length < 2) {
                    sender.sendMessage("§c✖ Использование: /le set <дистанция|-1>");
                    sender.sendMessage("§7  Установите -1 для бесконечной длины поводка");
                    return true;
                }
                try {
                    // Any parsable double is accepted, with no lower bound, unlike elastic start.
                    // For example "-1" is stored as -1.0 and reported as unlimited, and "50" is
                    // stored and echoed as "50.0 блоков".
                    double distance = Double.parseDouble(args[1]);
                    configManager.setMaxDistance(distance);
                    // Saved immediately so the new limit survives a reload or a restart.
                    configManager.save();
                    // The reply is built from the parsed value, not read back from the config
                    // manager.
                    String newDistStr = distance < 0 ? "Бесконечно" : distance + " блоков";
                    sender.sendMessage("§a✔ Максимальная дистанция установлена: §f" + newDistStr);
                } catch (NumberFormatException e) {
                    sender.sendMessage("§c✖ Неверное число: " + args[1]);
                }
                break;
                
            case "toggle":
                // Flips the flag and persists it. The status shown below is read back after the
                // change.
                configManager.setEnabled(!configManager.isEnabled());
                configManager.save();
                String status = configManager.isEnabled() ? "§aВключен" : "§cВыключен";
                sender.sendMessage("§7BellaRen: " + status);
                break;

            case "elastic":
                handleElasticCommand(sender, args);
                break;
                
            case "info":
                sendInfoMessage(sender);
                break;
                
            default:
                sendHelpMessage(sender);
                break;
        }

        return true;
    }
    
    /**
     * Suggests nothing to senders without the admin permission. Otherwise it offers fixed
     * candidates that start with the argument being typed, so an empty argument gets them all.
     */
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if (!sender.hasPermission("bellaren.admin")) {
            return Collections.emptyList();
        }
        
        if (args.length == 1) {
            // The typed first word is lowercased before the prefix match, so "RE" still suggests
            // reload.
            List<String> subcommands = Arrays.asList("reload", "set", "toggle", "elastic", "info");
            return subcommands.stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            // Numeric candidates are compared against the raw argument. Typing "-" yields only
            // "-1", and "2" yields "20".
            return Arrays.asList("-1", "20", "50", "100").stream()
                .filter(s -> s.startsWith(args[1]))
                .collect(Collectors.toList());
        }
        
        if (args.length == 2 && args[0].equalsIgnoreCase("elastic")) {
            return Arrays.asList("toggle", "start", "strength", "teleport").stream()
                .filter(s -> s.startsWith(args[1].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        // Third-word hints depend on the elastic subcommand. toggle takes no value, so it falls
        // through to the empty list at the end.
        if (args.length == 3 && args[0].equalsIgnoreCase("elastic")) {
            String sub = args[1].toLowerCase();
            if (sub.equals("start")) {
                return Arrays.asList("6", "8", "10", "12").stream()
                    .filter(s -> s.startsWith(args[2]))
                    .collect(Collectors.toList());
            }
            if (sub.equals("strength")) {
                return Arrays.asList("0.2", "0.45", "0.7", "1.0", "1.5").stream()
                    .filter(s -> s.startsWith(args[2]))
                    .collect(Collectors.toList());
            }
            if (sub.equals("teleport")) {
                return Arrays.asList("-1", "20", "30", "50").stream()
                    .filter(s -> s.startsWith(args[2]))
                    .collect(Collectors.toList());
            }
        }
        
        return Collections.emptyList();
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage("§6§l═══ BellaRen v" + getDescription().getVersion() + " ═══");
        sender.sendMessage("§e/le reload §7- Перезагрузить конфигурацию");
        sender.sendMessage("§e/le set <число> §7- Макс. дистанция (-1 = бесконечно)");
        sender.sendMessage("§e/le toggle §7- Включить/выключить плагин");
        sender.sendMessage("§e/le elastic toggle §7- Вкл/выкл эластичный режим");
        sender.sendMessage("§e/le elastic start <число> §7- Дистанция подтягивания");
        sender.sendMessage("§e/le elastic strength <число> §7- Сила притяжения");
        sender.sendMessage("§e/le elastic teleport <число> §7- Дистанция телепорта");
        sender.sendMessage("§e/le info §7- Текущие настройки");
    }
    
    /**
     * args[0] is "elastic", args[1] selects the setting and args[2] carries the value. With no
     * setting given, it prints the elastic help instead of failing.
     */
    private void handleElasticCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§6§l═══ Эластичный режим ═══");
            sender.sendMessage("§e/le elastic toggle §7- Вкл/выкл эластичный режим");
            sender.sendMessage("§e/le elastic start <блоки> §7- Дистанция начала подтягивания");
            sender.sendMessage("§e/le elastic strength <0.1-2.0> §7- Сила притяжения");
            sender.sendMessage("§e/le elastic teleport <блоки|-1> §7- Дистанция авто-телепорта");
            return;
        }
        
        switch (args[1].toLowerCase()) {
            case "toggle":
                configManager.setElastic(!configManager.isElastic());
                configManager.save();
                String elStatus = configManager.isElastic() ? "§aВключен" : "§cВыключен";
                sender.sendMessage("§7Эластичный режим: " + elStatus);
                break;
                
            case "start":
                // With no value it shows the current setting and changes nothing.
                if (args.length < 3) {
                    sender.sendMessage("§c✖ Использование: /le elastic start <блоки>");
                    sender.sendMessage("§7  Текущее значение: §f" + configManager.getElasticStart());
                    return;
                }
                try {
                    double val = Double.parseDouble(args[2]);
                    // Values below one block are refused and nothing is saved. For example 0.5 is
                    // rejected and 1 is accepted.
                    if (val < 1.0) {
                        sender.sendMessage("§c✖ Минимум: 1 блок");
                        return;
                    }
                    configManager.setElasticStart(val);
                    configManager.save();
                    sender.sendMessage("§a✔ Дистанция подтягивания: §f" + val + " блоков");
                } catch (NumberFormatException e) {
                    sender.sendMessage("§c✖ Неверное число: " + args[2]);
                }
                break;
                
            case "strength":
                if (args.length < 3) {
                    sender.sendMessage("§c✖ Использование: /le elastic strength <0.1-2.0>");
                    sender.sendMessage("§7  Текущее значение: §f" + configManager.getPullStrength());
                    return;
                }
                try {
                    // Out-of-range strength is clamped, not rejected. For example 5 becomes 2.0, 0
                    // becomes 0.1, and 0.45 stays as typed; the reply shows the clamped value.
                    double val = Math.max(0.1, Math.min(2.0, Double.parseDouble(args[2])));
                    configManager.setPullStrength(val);
                    configManager.save();
                    sender.sendMessage("§a✔ Сила притяжения: §f" + val);
                } catch (NumberFormatException e) {
                    sender.sendMessage("§c✖ Неверное число: " + args[2]);
                }
                break;
                
            case "teleport":
                if (args.length < 3) {
                    sender.sendMessage("§c✖ Использование: /le elastic teleport <блоки|-1>");
                    sender.sendMessage("§7  -1 = отключить телепортацию");
                    sender.sendMessage("§7  Текущее значение: §f" + configManager.getTeleportDistance());
                    return;
                }
                try {
                    // Any number is stored. A negative one is reported as teleport disabled, so -1
                    // turns auto-teleport off.
                    double val = Double.parseDouble(args[2]);
                    configManager.setTeleportDistance(val);
                    configManager.save();
                    String tpStr = val < 0 ? "Отключена" : val + " блоков";
                    sender.sendMessage("§a✔ Дистанция телепортации: §f" + tpStr);
                } catch (NumberFormatException e) {
                    sender.sendMessage("§c✖ Неверное число: " + args[2]);
                }
                break;
                
            default:
                // An unknown elastic setting gets an error naming it, whereas the top-level switch
                // falls back to the help.
                sender.sendMessage("§c✖ Неизвестная подкоманда: " + args[1]);
        }
    }
    
    /**
     * Builds the same unlimited and disabled labels as the other handlers, with colour codes
     * added, from the current in-memory settings.
     */
    private void sendInfoMessage(CommandSender sender) {
        String distStr = configManager.getMaxDistance() < 0 
            ? "§aБесконечно" 
            : "§f" + configManager.getMaxDistance() + " §7блоков";
        String enabledStr = configManager.isEnabled() ? "§aДа" : "§cНет";
        String elasticStr = configManager.isElastic() ? "§aДа" : "§cНет";
        
        sender.sendMessage("§6§l═══ BellaRen Info ═══");
        sender.sendMessage("§7Версия: §f" + getDescription().getVersion());
        sender.sendMessage("§7Включен: " + enabledStr);
        sender.sendMessage("§7Макс. дистанция: " + distStr);
        sender.sendMessage("§6§l--- Эластичный режим ---");
        sender.sendMessage("§7Эластичный: " + elasticStr);
        sender.sendMessage("§7Начало подтягивания: §f" + configManager.getElasticStart() + " §7блоков");
        sender.sendMessage("§7Сила притяжения: §f" + configManager.getPullStrength());
        String tpStr = configManager.getTeleportDistance() < 0 
            ? "§cОтключена" 
            : "§f" + configManager.getTeleportDistance() + " §7блоков";
        sender.sendMessage("§7Телепортация: " + tpStr);
        sender.sendMessage("§6§l------------------------");
        // The config file value is printed as the manager returns it, which tells admins which
        // file reload and save use.
        sender.sendMessage("§7Файл настроек: §f" + configManager.getConfigFile());
        sender.sendMessage("§7Версия сервера: §f" + getServer().getVersion());
    }
    
    /**
     * Pads with trailing spaces up to n and never truncates. A string already n or longer is
     * returned unchanged, which pushes the banner's closing bar outward.
     */
    private String padRight(String s, int n) {
        if (s.length() >= n) return s;
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) {
            sb.append(' ');
        }
        return sb.toString();
    }
    
    /**
     * Exposes the same manager instance the commands change, so other classes see changes without
     * reloading. It returns null before onEnable.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Returns the listener that onEnable registered, or null before enable.
     */
    public LeashListener getLeashListener() {
        return leashListener;
    }
}
