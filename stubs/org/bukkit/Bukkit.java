// Stand-in for the Bukkit API's static access to the running server (stubs/, not the real API).
package org.bukkit;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static PluginCommand getPluginCommand(String name) {
        return server.getPluginCommand(name);
    }

    public static Player getPlayer(String name) {
        return server.online.get(name);
    }
}
