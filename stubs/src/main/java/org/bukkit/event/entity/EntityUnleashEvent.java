// Stand-in for the Bukkit API, not the real one: an entity is about to come off its leash. As on
// servers before 1.20.2, this class itself cannot be cancelled.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityUnleashEvent extends Event {
    public enum UnleashReason {
        DISTANCE, PLAYER_UNLEASH
    }

    private final Entity entity;
    private final UnleashReason reason;

    public EntityUnleashEvent(Entity entity, UnleashReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public Entity getEntity() { return entity; }
    public UnleashReason getReason() { return reason; }
}
