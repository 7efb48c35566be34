package org.bukkit;

import java.util.UUID;

// Stand-in for Bukkit's OfflinePlayer: only the member SecureOP calls.
public interface OfflinePlayer {
    UUID getUniqueId();
}
