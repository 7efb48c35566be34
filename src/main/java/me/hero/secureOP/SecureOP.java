/*
 * Main plugin class: holds the allowlist as two in-memory sets built from config at enable and on
 * /secureop reload, and provides the checks and alert helpers that OPListener calls. The sets are
 * loaded before the listener is registered and before the optional repeating scan is scheduled.
 * The scan deops and kicks online ops who are not allowed, like the listener's join handling.
 * Alerts go to online players holding a configurable permission and, if enabled, to a webhook
 * posted off the main thread. When use-permission is true, a bypass permission replaces the sets
 * entirely.
 */
package me.hero.secureOP;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SecureOP extends JavaPlugin {

    /**
     * Set in onEnable; it stays null until the plugin is enabled.
     */
    private static SecureOP instance;

    // Normalized storage
    private final Set<UUID> allowedUUIDs = new HashSet<>();
    /**
     * Names are compared case-sensitively, exactly as written in allowed-ops.
     */
    private final Set<String> allowedNames = new HashSet<>(); // exact-case names in config

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();                // ensure config exists
        // The sets must be filled before the listener is registered, or early events would see an
        // empty allowlist.
        loadAllowedListsFromConfig();       // parse config into sets
        Bukkit.getPluginManager().registerEvents(new OPListener(this), this);

        // Optional scanner (if enabled in config)
        if (getConfig().getBoolean("scan-enabled", true)) {
            // The default is 200 ticks, used as both the initial delay and the period. At the
            // standard 20 ticks per second, that is a scan every 10 seconds.
            long ticks = getConfig().getLong("scan-interval-ticks", 200L);
            // runTaskTimer runs the scan on the main server thread, where player state can be
            // changed.
            Bukkit.getScheduler().runTaskTimer(this, this::scanForUnauthorizedOps, ticks, ticks);
        }
        getLogger().info("SecureOP enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("SecureOP disabled.");
    }

    public static SecureOP getInstance() {
        return instance;
    }

    // ---------------- CONFIG NORMALIZATION ----------------

    /** Build allowedUUIDs/allowedNames from config and save back. */
    private void loadAllowedListsFromConfig() {
        // Clearing first makes a reload replace the old lists rather than merge into them.
        allowedUUIDs.clear();
        allowedNames.clear();

        FileConfiguration cfg = getConfig();

        // 1) Resolve names -> UUIDs where possible
        List<String> nameList = cfg.getStringList("allowed-ops");
        for (String name : nameList) {
            if (name == null || name.isBlank()) continue;
            allowedNames.add(name); // remember the exact-case name
            // If a lookup fails, the UUID is skipped, but the name stays in allowedNames and still
            // matches by exact name.
            try {
                OfflinePlayer off = Bukkit.getOfflinePlayer(name);
                UUID uuid = off.getUniqueId();
                if (uuid != null) {
                    allowedUUIDs.add(uuid);
                }
            } catch (Exception ignored) {}
        }

        // 2) Add explicit UUIDs from config
        List<String> uuidStrings = cfg.getStringList("allowed-uuids");
        for (String s : uuidStrings) {
            try {
                // Strings that are not valid UUIDs are skipped; the rewrite below then drops them
                // from the file.
                allowedUUIDs.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {}
        }

        // 3) Normalize and persist: convert config "allowed-uuids" to sorted, unique strings
        List<String> out = allowedUUIDs.stream()
                .map(UUID::toString)
                .sorted()
                .collect(Collectors.toList());
        // allowed-uuids is rewritten as the sorted union of explicit and name-resolved UUIDs, so
        // UUIDs looked up from names become persisted; allowed-ops is left as written.
        cfg.set("allowed-uuids", out);
        // The file is written on every load, including each reload.
        saveConfig();
    }

    /** Reload config + refresh internal sets. */
    public void reloadSecureConfig() {
        // The file is re-read before the sets are rebuilt, so the lists reflect the current file
        // contents.
        reloadConfig();
        loadAllowedListsFromConfig();
    }

    // ---------------- CHECKS ----------------

    public boolean isAllowed(Player player) {
        if (getConfig().getBoolean("use-permission", false)) {
            return player.hasPermission(getConfig().getString("bypass-permission", "secureop.bypass"));
        }
        // A player passes on either a listed UUID or an exact-case name match.
        return allowedUUIDs.contains(player.getUniqueId()) || allowedNames.contains(player.getName());
    }

    public boolean isNameAllowed(String name) {
        if (name == null || name.isBlank()) return false;
        // A name spelled in a different case from config ("steve" vs "Steve") fails here and falls
        // through to the online-player check. An offline target not in allowedNames is rejected
        // even if its UUID is listed.
        if (allowedNames.contains(name)) return true;
        Player online = Bukkit.getPlayerExact(name);
        return online != null && isAllowed(online);
    }

    // ---------------- UTIL ----------------

    public String color(String input) {
        if (input == null) return "";
        // Every & is replaced, including ones not followed by a colour code.
        return input.replace("&", "§");
    }

    public void notifyStaff(String msg) {
        // Staff alerts are on unless alert-staff is explicitly false.
        if (!getConfig().getBoolean("alert-staff", true)) return;
        String perm = getConfig().getString("staff-notify-permission", "secureop.notify");
        String colored = color(msg);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(perm)) p.sendMessage(colored);
        }
    }

    public void logDiscord(String content) {
        // Webhook logging is off unless enabled, and a missing or empty URL also returns silently.
        if (!getConfig().getBoolean("discord.enabled", false)) return;
        String urlStr = getConfig().getString("discord.webhook-url", "");
        if (urlStr == null || urlStr.isEmpty()) return;

        // The config is read on the calling thread, and only the POST runs asynchronously, so
        // network delays do not block the server thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // escape backslashes and quotes for the JSON string
                String payload = "{\"content\":\"" + content.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response sends the request and throws on an error status. That
                // exception, like any other, is only logged below.
                conn.getInputStream().close();
            } catch (Exception e) {
                getLogger().warning("Discord error: " + e.getMessage());
            } finally {
                // Also released after an error status or a failed write.
                if (conn != null) conn.disconnect();
            }
        });
    }

    // Optional periodic scan
    private void scanForUnauthorizedOps() {
        // Each pass applies the same steps as the listener's deopAndKick to every online op who is
        // not allowed.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() && !isAllowed(p)) {
                try { p.setGameMode(GameMode.SURVIVAL); } catch (Exception ignored) {}
                p.setOp(false);
                String kick = color(getConfig().getString("kick-message", "&cYou are not allowed to be OP."));
                p.kickPlayer(kick);
                notifyStaff("&c[SecureOP] Unauthorized OP removed: &f" + p.getName());
                logDiscord("[SecureOP] Unauthorized OP removed: " + p.getName());
            }
        }
    }

    // ---------------- COMMAND ----------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for other commands leaves them to Bukkit's default handling.
        if (!command.getName().equalsIgnoreCase("secureop")) return false;

        // Only a single "reload" argument, in any case, triggers a reload; any other arguments
        // fall through to the usage line.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("secureop.reload")) {
                sender.sendMessage(color("&cYou do not have permission."));
                return true;
            }
            reloadSecureConfig();
            sender.sendMessage(color("&aSecureOP config reloaded."));
            return true;
        }

        sender.sendMessage(color("&eSecureOP &7- &f/secureop reload"));
        return true;
    }
}
