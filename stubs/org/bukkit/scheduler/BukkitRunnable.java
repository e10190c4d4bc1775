// Stand-in for the Bukkit API's scheduled task: it runs when the stand-in server next ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskLater(JavaPlugin plugin, long delay) {
        plugin.getServer().schedule(this);
    }
}
