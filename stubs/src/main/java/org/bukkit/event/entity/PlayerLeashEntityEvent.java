// Stand-in for the Bukkit API, not the real one: a player is about to leash an entity to a holder,
// the player or a fence knot.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerLeashEntityEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Entity leashHolder;
    private boolean cancelled;

    public PlayerLeashEntityEvent(Entity entity, Entity leashHolder) {
        this.entity = entity;
        this.leashHolder = leashHolder;
    }

    public Entity getEntity() { return entity; }
    public Entity getLeashHolder() { return leashHolder; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
