// Stand-in for the Bukkit API, not the real one: a flat world that holds its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    /** Puts an entity into this world; Entity.remove() takes it out again. */
    public <T extends Entity> T addEntity(T entity) {
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUniqueId());
    }

    public Item dropItem(Location location, ItemStack stack) {
        return addEntity(new Item(location, stack));
    }

    /** The entities whose position lies in the box of half-sizes x, y, z around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                found.add(entity);
            }
        }
        return found;
    }
}
