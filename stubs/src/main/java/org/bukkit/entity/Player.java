package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

// Stand-in for Bukkit's Player: an offline-mode player whose state the stand-in server shows.
public class Player implements OfflinePlayer, CommandSender {

    private final String name;
    public final Set<String> permissions = new HashSet<>();
    public final List<String> messages = new ArrayList<>();
    public boolean op;
    public boolean online;
    public GameMode gameMode;
    public String kickMessage;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
        System.out.println(name + (op ? " is now op" : " is no longer op"));
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void kickPlayer(String message) {
        online = false;
        kickMessage = message;
        System.out.println(name + " was kicked: " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only names in permissions count, whatever op is; in Bukkit an op also holds every
        // permission defaulting to op, unregistered ones included.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("to " + name + ": " + message);
    }
}
