package org.bukkit.command;

// Stand-in for Bukkit's CommandSender: only the members SecureOP calls.
public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
