// Stand-in for the Bukkit API, not the real one: an entity of the stand-in's flat world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    /** The height of the flat world's ground. */
    private static final double GROUND = 0;

    private final UUID id = UUID.randomUUID();
    private final String name;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean valid = true;
    private boolean onGround;
    private int ticksLived;

    public Entity(Location location, String name) {
        this.location = location.clone();
        this.name = name;
        onGround = location.getY() <= GROUND;
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isValid() { return valid; }
    public boolean isOnGround() { return onGround; }
    public int getTicksLived() { return ticksLived; }
    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public void remove() {
        valid = false;
        getWorld().removeEntity(this);
    }

    /** One tick: move by the velocity, fall back to the ground, and let the velocity die away. */
    public void tick() {
        ticksLived++;
        location.add(velocity);
        onGround = location.getY() <= GROUND;
        if (onGround) {
            location.setY(GROUND);
        }
        velocity = new Vector(velocity.getX() * 0.6, onGround ? 0 : velocity.getY() - 0.08, velocity.getZ() * 0.6);
    }
}
