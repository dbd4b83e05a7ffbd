package com.bellaren;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Scheduled task for elastic leash behavior.
 * Smoothly pulls leashed mobs toward their leash holder using velocity.
 */
public class ElasticLeashTask extends BukkitRunnable {

    private final BellaRenPlugin plugin;

    public ElasticLeashTask(BellaRenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Entries whose mob or holder is gone or invalid, or whose mob is no longer leashed, are
     * removed from the shared map during this pass.
     */
    @Override
    public void run() {
        var config = plugin.getConfigManager();
        if (!config.isEnabled() || !config.isElastic()) return;

        Map<UUID, UUID> leashMap = plugin.getLeashListener().getLeashMap();
        Iterator<Map.Entry<UUID, UUID>> it = leashMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, UUID> entry = it.next();
            Entity entity = Bukkit.getEntity(entry.getKey());
            Entity holder = Bukkit.getEntity(entry.getValue());

            if (entity == null || holder == null || !entity.isValid() || !holder.isValid()) {
                // Removal goes through the iterator so the loop does not throw
                // ConcurrentModificationException.
                it.remove();
                continue;
            }

            // Only living entities can be leashed
            if (!(entity instanceof LivingEntity living)) {
                // Non-living entries are skipped but kept in the map.
                continue;
            }
            
            // Drop entries whose leash state is gone or cannot be read
            try {
                if (!living.isLeashed()) {
                    it.remove();
                    continue;
                }
            } catch (Exception e) {
                it.remove();
                continue;
            }

            Location entityLoc = entity.getLocation();
            Location holderLoc = holder.getLocation();

            // Bukkit's Location.distance throws across worlds, so such pairs are skipped and kept
            // for a later pass.
            if (!entityLoc.getWorld().equals(holderLoc.getWorld())) continue;

            double distance = entityLoc.distance(holderLoc);
            double elasticStart = config.getElasticStart();
            double teleportDist = config.getTeleportDistance();

            // Teleport mob to its holder if too far away
            if (teleportDist > 0 && distance > teleportDist) {
                // Calculate a position near the holder (but not too close)
                Vector direction = holderLoc.toVector().subtract(entityLoc.toVector()).normalize();
                // The mob is placed min(elasticStart - 1, 4) blocks short of the holder along the
                // line from the mob. With elasticStart 8 that is 4 blocks; with 3 it is 2. Y is
                // then set to the holder's height.
                Location teleportTarget = holderLoc.clone().subtract(direction.multiply(Math.min(elasticStart - 1, 4)));
                teleportTarget.setY(holderLoc.getY());
                
                entity.teleport(teleportTarget);
                continue;
            }

            // If beyond elastic start distance, pull mob toward its holder
            if (distance > elasticStart) {
                Vector direction = holderLoc.toVector().subtract(entityLoc.toVector()).normalize();

                // Calculate pull distance based on how far over the threshold we are
                double overshoot = distance - elasticStart;
                double pullStrength = config.getPullStrength();
                // The pull grows with the overshoot. For example, a distance of 12 with
                // elasticStart 8 and strength 0.45 gives 4 * 0.45 * 0.15 = 0.27, and the speed is
                // capped at 1.5.
                double speed = Math.min(1.5, overshoot * pullStrength * 0.15);

                Vector velocity = direction.multiply(speed);
                // A mob on the ground gets at least 0.15 upward lift, and a mob in the air falls
                // no faster than 0.05 per tick from this push.
                velocity.setY(Math.max(velocity.getY(), entity.isOnGround() ? 0.15 : -0.05));

                entity.setVelocity(velocity);
            }
        }
    }
}
