/*
 * Only SURVIVAL exists here; Bukkit's GameMode also has CREATIVE, ADVENTURE and SPECTATOR.
 */
package org.bukkit;

// Stand-in for Bukkit's GameMode: the one mode SecureOP sets.
public enum GameMode {
    SURVIVAL
}
