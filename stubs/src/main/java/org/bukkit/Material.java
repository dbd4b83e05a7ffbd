// Stand-in for the Bukkit API, not the real one: the one material the plug-in names.
package org.bukkit;

public enum Material {
    LEAD
}
