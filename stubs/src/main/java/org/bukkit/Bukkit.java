package org.bukkit;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

import standin.StandInServer;

// Stand-in for Bukkit's Bukkit: forwards to the running stand-in server, which is also
// the plugin manager and the scheduler.
public final class Bukkit {

    public static StandInServer server;

    public static StandInServer getPluginManager() {
        return server;
    }

    public static StandInServer getScheduler() {
        return server;
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.player(name);
    }

    public static Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // A copy, so a kick while looping over it is safe.
    public static List<Player> getOnlinePlayers() {
        // Bukkit declares this as returning Collection<? extends Player>; here it is a List.
        return server.players.values().stream().filter(p -> p.online).toList();
    }

    public static Logger getLogger() {
        return Logger.getLogger("Server");
    }
}
