package com.bellaren;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityUnleashEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;

public class LeashListener implements Listener {

    private final BellaRenPlugin plugin;
    /**
     * Maps each leashed entity's UUID to the UUID of its leash holder: the player who leashed it,
     * or the fence knot they tied it to. getLeashMap returns this live map, not a copy.
     */
    private final Map<UUID, UUID> leashMap = new ConcurrentHashMap<>();

    public Map<UUID, UUID> getLeashMap() {
        return leashMap;
    }
    /**
     * Stays null until the first distance unleash probes for setCancelled. After that it is fixed
     * at true or false, so the reflection lookup runs only once.
     */
    private Boolean cancellable = null;
    private Method setCancelledMethod = null;


    public LeashListener(BellaRenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled records only the leashes that no other listener cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerLeash(PlayerLeashEntityEvent event) {
        leashMap.put(event.getEntity().getUniqueId(), event.getLeashHolder().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityUnleash(EntityUnleashEvent event) {

        // Any unleash that is not caused by distance ends tracking, so an entry never outlives its
        // leash.
        if (event.getReason() != EntityUnleashEvent.UnleashReason.DISTANCE) {
            leashMap.remove(event.getEntity().getUniqueId());
            return;
        }

        if (!plugin.getConfigManager().isEnabled()) {
            leashMap.remove(event.getEntity().getUniqueId());
            return;
        }

        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }

        Entity holder = getLeashHolder(livingEntity);
        if (holder == null) {
            leashMap.remove(entity.getUniqueId());
            return;
        }

        double maxDistance = plugin.getConfigManager().getMaxDistance();
        double currentDistance = entity.getLocation().distance(holder.getLocation());
        // A negative max distance means no limit. Within the limit, the leash is kept.
        if (maxDistance >= 0 && currentDistance > maxDistance) {
            leashMap.remove(entity.getUniqueId());
            return;
        }

        // Попытка отменить событие (Paper 1.20.2+)
        if (tryCancelEvent(event)) {
            return;
        }

        // Запасной метод: перепривязываем поводок после того, как внутренняя логика сработает
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (entity.isValid() && holder.isValid()) {
                livingEntity.setLeashHolder(holder);
                // Удаляем выпавший поводок
                // Only LEAD items within 2 blocks and at most 3 ticks old are removed, so older
                // leads lying nearby are left alone.
                entity.getWorld().getNearbyEntities(entity.getLocation(), 2.0, 2.0, 2.0).stream()
                        .filter(e -> e instanceof Item)
                        .map(e -> (Item) e)
                        .filter(item -> item.getItemStack().getType() == Material.LEAD)
                        .filter(item -> item.getTicksLived() <= 3)
                        .forEach(Entity::remove);
            } else {
                // Если что-то пошло не так (сущности исчезли), всё равно чистим трекинг
                leashMap.remove(entity.getUniqueId());
            }
        });
    }

    private Entity getLeashHolder(LivingEntity entity) {
        try {
            Entity holder = entity.getLeashHolder();
            if (holder != null) return holder;
        } catch (Exception ignored) {
        }
        // Falls back to the tracked holder when the server reports no holder or the call throws.
        UUID holderUUID = leashMap.get(entity.getUniqueId());
        if (holderUUID != null) {
            return Bukkit.getEntity(holderUUID);
        }
        return null;
    }

    private boolean tryCancelEvent(EntityUnleashEvent event) {
        if (cancellable != null) {
            if (cancellable && setCancelledMethod != null) {
                try {
                    setCancelledMethod.invoke(event, true);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
        try {
            // This is looked up on the runtime event class, so it succeeds only where that class
            // exposes setCancelled(boolean).
            setCancelledMethod = event.getClass().getMethod("setCancelled", boolean.class);
            setCancelledMethod.invoke(event, true);
            cancellable = true;
            plugin.getLogger().info("Используется прямая отмена события (Paper 1.20.2+)");
            return true;
        } catch (Exception e) {
            cancellable = false;
            plugin.getLogger().info("Используется метод пере-привязки поводка (совместимость со старыми версиями)");
            return false;
        }
    }

    public void removeTracking(UUID entityUUID) {
        leashMap.remove(entityUUID);
    }
}
