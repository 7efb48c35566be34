package org.bukkit.event.server;

// Stand-in for Bukkit's ServerCommandEvent: a console command, without a '/'.
public class ServerCommandEvent {

    private final String command;
    private boolean cancelled;

    /**
     * Bukkit's also takes the sender and has setCommand.
     */
    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
