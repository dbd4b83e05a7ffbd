// Stand-in for the Bukkit API, not the real one: a mob that can be leashed.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private Entity leashHolder;

    public LivingEntity(Location location, String name) {
        super(location, name);
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }

    /** null takes the leash off. */
    public boolean setLeashHolder(Entity holder) {
        leashHolder = holder;
        return true;
    }
}
