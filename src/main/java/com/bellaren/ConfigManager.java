/*
 * Loads, holds and writes the plugin's settings, which are stored as key=value lines in
 * settings.txt inside the given data folder. load() first writes a default file if none exists,
 * then reads every line and assigns recognized keys to the fields, skipping blank lines and lines
 * starting with #. Keys not present in the file keep their current values, and numbers that fail
 * to parse fall back to a fixed default with a warning. save() rewrites the whole file from the
 * current fields, so any comments or unknown keys a user added are dropped. I/O errors are logged
 * rather than thrown.
 */
package com.bellaren;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Simple config manager using plain text format.
 */
public class ConfigManager {

    /**
     * Fixed at construction as dataFolder/settings.txt; createDefault and save both create its
     * parent directories before writing.
     */
    private final Path configFile;
    private final Logger logger;

    private boolean enabled = true;
    /**
     * Any negative value means unlimited: load logs it as infinite, and save writes it as -1, so
     * -5 is saved as -1.
     */
    private double maxDistance = -1;
    private boolean elastic = true;
    private double elasticStart = 8.0;
    /**
     * Not range-checked; the leash task teleports only when this is greater than zero, so -1 or 0
     * turns teleporting off.
     */
    private double teleportDistance = 30.0;
    /**
     * Kept within [0.1, 2.0] by load and by setPullStrength; the initial 0.45 is already in range.
     */
    private double pullStrength = 0.45;

    public ConfigManager(Path dataFolder, Logger logger) {
        this.configFile = dataFolder.resolve("settings.txt");
        this.logger = logger;
    }

    public void load() {
        // If createDefault cannot write the file, the read below throws IOException, which is
        // logged as a read error, and all fields keep their current values.
        if (!Files.exists(configFile)) {
            createDefault();
        }

        try {
            List<String> lines = Files.readAllLines(configFile);

            for (String rawLine : lines) {
                String line = rawLine.trim();
                // Trimming first means indented comment lines are also skipped.
                if (line.isEmpty() || line.startsWith("#")) continue;

                // The limit of 2 keeps any later '=' inside the value, so "a=b=c" gives key "a"
                // and value "b=c"; a line with no '=' yields one part and is skipped.
                String[] parts = line.split("=", 2);
                if (parts.length != 2) continue;

                // Lowercasing the key makes matching case-insensitive, so "Enabled=true" sets
                // enabled; unknown keys fall through the switch unchanged.
                String key = parts[0].trim().toLowerCase();
                String value = parts[1].trim();

                // Keys that appear more than once are all applied in order, so the last occurrence
                // wins.
                switch (key) {
                    case "enabled":
                        // parseBoolean returns true only for "true" in any case; any other text,
                        // such as "yes", gives false without a warning.
                        enabled = Boolean.parseBoolean(value);
                        break;
                    case "max-distance":
                        maxDistance = parseDouble(value, -1, "max-distance");
                        break;
                    case "elastic":
                        elastic = Boolean.parseBoolean(value);
                        break;
                    case "elastic-start":
                        elasticStart = parseDouble(value, 8.0, "elastic-start");
                        break;
                    case "teleport-distance":
                        teleportDistance = parseDouble(value, 30.0, "teleport-distance");
                        break;
                    case "pull-strength":
                        // The parsed value is clamped, so "5" becomes 2.0 and "0" becomes 0.1;
                        // unparseable text falls back to 0.45, which is already in range.
                        pullStrength = Math.max(0.1, Math.min(2.0, parseDouble(value, 0.45, "pull-strength")));
                        break;
                }
            }

            String distanceStr = maxDistance < 0 ? "Бесконечно" : String.valueOf(maxDistance);
            logger.info("Конфигурация загружена. Включен: " + enabled +
                ", Макс. дистанция: " + distanceStr + ", Эластичный: " + elastic);

        } catch (IOException e) {
            logger.severe("Ошибка чтения файла конфигурации: " + e.getMessage());
        }
    }

    /**
     * Returns the fallback and logs the parameter name when the text is not a valid double.
     */
    private double parseDouble(String value, double fallback, String paramName) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            logger.warning("Неверное значение " + paramName + ": " + value);
            return fallback;
        }
    }

    public void save() {
        try {
            Files.createDirectories(configFile.getParent());

            // Any negative distance is written as -1, the form the file's comment documents for
            // unlimited.
            String distanceValue = maxDistance < 0 ? "-1" : String.valueOf(maxDistance);

            List<String> lines = Arrays.asList(
                "# ============================================",
                "# BellaRen - Настройки плагина",
                "# ============================================",
                "",
                "# Включить или выключить плагин (true/false)",
                "enabled=" + enabled,
                "",
                "# Максимальная длина поводка в блоках",
                "# Установите -1 для бесконечной длины",
                "# Стандартная длина в Minecraft: 10 блоков",
                "max-distance=" + distanceValue,
                "",
                "# ============================================",
                "# Эластичный режим",
                "# ============================================",
                "",
                "# Включить эластичный режим (true/false)",
                "# Моб будет подтягиваться к игроку, сохраняя",
                "# красивый вид поводка",
                "elastic=" + elastic,
                "",
                "# На каком расстоянии (в блоках) моб начнёт",
                "# подтягиваться к игроку",
                "elastic-start=" + elasticStart,
                "",
                "# На каком расстоянии моб телепортируется к игроку",
                "# Установите -1 чтобы отключить телепортацию",
                "teleport-distance=" + teleportDistance,
                "",
                "# Сила притяжения (0.1 - 2.0)",
                "# Больше = моб быстрее подтягивается",
                "pull-strength=" + pullStrength
            );

            // With no options, Files.write creates the file or truncates an existing one before
            // writing.
            Files.write(configFile, lines);
            logger.info("Конфигурация сохранена в: " + configFile);

        } catch (IOException e) {
            logger.severe("Ошибка сохранения файла конфигурации: " + e.getMessage());
        }
    }

    /**
     * Writes literal defaults that match the field initializers and does not change the fields
     * themselves; load reads them back right after.
     */
    private void createDefault() {
        try {
            Files.createDirectories(configFile.getParent());

            List<String> lines = Arrays.asList(
                "# ============================================",
                "# BellaRen - Настройки плагина",
                "# ============================================",
                "",
                "# Включить или выключить плагин (true/false)",
                "enabled=true",
                "",
                "# Максимальная длина поводка в блоках",
                "# Установите -1 для бесконечной длины",
                "# Стандартная длина в Minecraft: 10 блоков",
                "max-distance=-1",
                "",
                "# ============================================",
                "# Эластичный режим",
                "# ============================================",
                "",
                "# Включить эластичный режим (true/false)",
                "# Моб будет подтягиваться к игроку, сохраняя",
                "# красивый вид поводка",
                "elastic=true",
                "",
                "# На каком расстоянии (в блоках) моб начнёт",
                "# подтягиваться к игроку",
                "elastic-start=8",
                "",
                "# На каком расстоянии моб телепортируется к игроку",
                "# Установите -1 чтобы отключить телепортацию",
                "teleport-distance=30",
                "",
                "# Сила притяжения (0.1 - 2.0)",
                "# Больше = моб быстрее подтягивается",
                "pull-strength=0.45"
            );

            Files.write(configFile, lines);
            logger.info("Создан файл настроек по умолчанию: " + configFile);

        } catch (IOException e) {
            logger.severe("Ошибка создания файла конфигурации: " + e.getMessage());
        }
    }

    // Getters
    public boolean isEnabled() { return enabled; }
    public double getMaxDistance() { return maxDistance; }
    public boolean isElastic() { return elastic; }
    public double getElasticStart() { return elasticStart; }
    public double getTeleportDistance() { return teleportDistance; }
    public double getPullStrength() { return pullStrength; }

    // Setters
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /**
     * No validation here, and nothing is persisted until save() is called.
     */
    public void setMaxDistance(double maxDistance) { this.maxDistance = maxDistance; }
    public void setElastic(boolean elastic) { this.elastic = elastic; }
    public void setElasticStart(double elasticStart) { this.elasticStart = elasticStart; }
    public void setTeleportDistance(double teleportDistance) { this.teleportDistance = teleportDistance; }
    /**
     * Applies the same [0.1, 2.0] clamp as load, so 3.0 is stored as 2.0.
     */
    public void setPullStrength(double pullStrength) { this.pullStrength = Math.max(0.1, Math.min(2.0, pullStrength)); }

    public Path getConfigFile() { return configFile; }
}
