// Stand-in for the Bukkit API, not the real one: a player, who holds every permission only as op.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    public Player(Location location, String name) {
        super(location, name);
    }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Every message this player was sent, as sent. */
    public List<String> getMessages() { return messages; }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[-> " + getName() + "] " + message.replaceAll("§.", ""));
    }
}
