/*
 * Enforces an operator allowlist through Bukkit events, asking the plugin passed in (isAllowed,
 * isNameAllowed) for every decision and reporting each block through its notifyStaff and
 * logDiscord. Players who join already opped but not allowed are deopped and kicked. Typed op and
 * deop commands from players who are not allowed are cancelled, and an op command naming a target
 * that isNameAllowed rejects is cancelled whether a player or the console typed it. Console deop
 * is only logged. Commands are matched on a lowercased copy, but the target name is taken from the
 * raw text so it keeps its original case.
 */
package me.hero.secureOP;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class OPListener implements Listener {

    private final SecureOP plugin;

    public OPListener(SecureOP plugin) {
        this.plugin = plugin;
    }

    // --- helper ---

    private void deopAndKick(Player p, String reason) {
        // The warning is logged first, so the event is recorded even if a later step throws.
        Bukkit.getLogger().warning("Unauthorized OP: " + p.getName() + " (" + reason + ")");

        // Any exception from forcing survival mode is swallowed, so the deop, kick and alerts
        // below still run.
        try {
            p.setGameMode(GameMode.SURVIVAL);
        } catch (Exception ignored) {}

        // The deop comes before the kick, so op status is removed even though the player leaves.
        p.setOp(false);

        // The kick text comes from config, and color turns its & codes into section-sign colour
        // codes.
        String msg = plugin.color(plugin.getConfig().getString("kick-message",
                "&cYou are not allowed to be OP."));
        p.kickPlayer(msg);

        plugin.notifyStaff("&c[SecureOP] Unauthorized OP: &f" + p.getName());
        plugin.logDiscord("[SecureOP] Unauthorized OP: " + p.getName());
    }

    /**
     * Matches an optional namespace of lowercase letters, digits or underscores plus a colon, then
     * "op", whitespace and at least one more character. "/minecraft:op steve" matches, but "/op"
     * alone and "/opme x" do not. The character class is lowercase only, so the input must already
     * be lowercased.
     */
    private boolean isOpCommand(String lower) {
        // covers /op and plugin:op, e.g. /minecraft:op
        return lower.matches("^/(?:[a-z0-9_]+:)?op\\s+.+");
    }

    private boolean isDeopCommand(String lower) {
        return lower.matches("^/(?:[a-z0-9_]+:)?deop\\s+.+");
    }

    // --- events ---

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // This acts only on players who are already op when they join; later op grants are caught
        // by the command checks or the periodic scan.
        if (p.isOp() && !plugin.isAllowed(p)) {
            deopAndKick(p, "join");
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        String raw = e.getMessage();          // includes '/'
        String lower = raw.toLowerCase(Locale.ROOT);
        Player sender = e.getPlayer();

        if (isOpCommand(lower)) {
            // Must be allowed sender
            if (!plugin.isAllowed(sender)) {
                e.setCancelled(true);
                sender.sendMessage(plugin.color(plugin.getConfig()
                        .getString("unauthorized-command-message", "&cYou are not authorized.")));
                plugin.notifyStaff("&c[SecureOP] Blocked OP command: &f" + sender.getName());
                plugin.logDiscord("[SecureOP] Blocked OP command from " + sender.getName());
                return;
            }

            // /op someone -> target must be allowed
            String[] parts = raw.split("\\s+");
            // The split uses raw to keep the target's case: "/op Steve" gives parts[1] "Steve".
            // The length check matters because "/op  " (trailing spaces) matches the regex but
            // splits to just ["/op"].
            if (parts.length >= 2) {
                String targetName = parts[1];
                // Only the first argument is checked against the allowlist.
                if (!plugin.isNameAllowed(targetName)) {
                    e.setCancelled(true);
                    sender.sendMessage(plugin.color("&cThat player is not allowed to be OP."));
                    plugin.notifyStaff("&c[SecureOP] Blocked unauthorized OP target: &f" + targetName);
                    plugin.logDiscord("[SecureOP] Blocked OP on unauthorized target " + targetName);
                }
            }
            // Returning here skips the deop check; an allowed sender naming an allowed target
            // passes through uncancelled.
            return;
        }

        // A deop by an allowed player passes unchanged; no target check is made here.
        if (isDeopCommand(lower)) {
            if (!plugin.isAllowed(sender)) {
                e.setCancelled(true);
                sender.sendMessage(plugin.color(plugin.getConfig()
                        .getString("unauthorized-command-message", "&cYou are not authorized.")));
                plugin.notifyStaff("&c[SecureOP] Blocked DEOP command: &f" + sender.getName());
                plugin.logDiscord("[SecureOP] Blocked DEOP command from " + sender.getName());
            }
        }
    }

    @EventHandler
    public void onConsoleCommand(ServerCommandEvent e) {
        String raw = e.getCommand();          // usually no '/'
        String lower = raw.toLowerCase(Locale.ROOT);
        // the matchers expect a leading '/'
        if (!lower.startsWith("/")) lower = "/" + lower;

        // allow console; just prevent OP to unauthorized targets
        if (isOpCommand(lower)) {
            // Console text normally has no slash: "op Steve" splits to ["op", "Steve"], so
            // parts[1] is still the target.
            String[] parts = raw.split("\\s+");
            if (parts.length >= 2) {
                String targetName = parts[1];
                if (!plugin.isNameAllowed(targetName)) {
                    e.setCancelled(true);
                    plugin.getLogger().warning("[SecureOP] Blocked console OP: " + targetName);
                    plugin.notifyStaff("&c[SecureOP] Console OP blocked: &f" + targetName);
                    plugin.logDiscord("[SecureOP] Console OP blocked: " + targetName);
                }
            }
        }

        // Console deop is never cancelled, only logged with the full raw command text.
        if (isDeopCommand(lower)) {
            plugin.getLogger().warning("[SecureOP] Console DEOP: " + raw);
            plugin.logDiscord("[SecureOP] Console DEOP: " + raw);
        }
    }
}
