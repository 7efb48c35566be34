package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

// Stand-in for a game server: loads one plug-in, ticks 20 times a second and runs console lines.
public class StandInServer implements CommandSender {

    public final Map<String, Player> players = new LinkedHashMap<>();
    public final JavaPlugin plugin;
    private final Set<String> commands;
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<Runnable, long[]> timers = new LinkedHashMap<>();   // task -> {next tick, period}
    private long tick;
    private boolean running = true;

    // Reads plugin.yml, creates the plug-in with the data folder pluginsDir/NAME and enables it.
    public StandInServer(ClassLoader loader, File pluginsDir) throws Exception {
        Bukkit.server = this;
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) yml.get("name");
        commands = ((Map<String, ?>) yml.get("commands")).keySet();
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsDir, name));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(loader, new File("plugins"));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            for (String line; server.running && (line = lines.poll()) != null; ) server.line(line);
            server.tick();
            Thread.sleep(50);
        }
    }

    public Player player(String name) {
        return players.computeIfAbsent(name, Player::new);
    }

    // Runs one console line; returns whether its command event was cancelled.
    public boolean line(String line) throws ReflectiveOperationException {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].equals("join")) {
            Player p = player(w[1]);
            p.online = true;
            if (w.length > 2 && w[2].equals("op")) p.op = true;
            System.out.println(p.getName() + " joined" + (p.op ? " as op" : ""));
            callEvent(new PlayerJoinEvent(p));
            return false;
        }
        if (w[0].equals("perm")) {
            player(w[1]).permissions.add(w[2]);
            return false;
        }
        if (w[0].equals("as")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(player(w[1]), w[2]);
            callEvent(e);
            if (!e.isCancelled()) dispatch(e.getPlayer(), w[2].substring(1));
            return e.isCancelled();
        }
        ServerCommandEvent e = new ServerCommandEvent(line.trim());
        callEvent(e);
        if (!e.isCancelled()) dispatch(this, e.getCommand());
        return e.isCancelled();
    }

    private void dispatch(CommandSender sender, String command) {
        String[] w = command.split("\\s+");
        String name = w[0].substring(w[0].indexOf(':') + 1).toLowerCase();
        if ((name.equals("op") || name.equals("deop")) && w.length > 1) {
            player(w[1]).setOp(name.equals("op"));
        } else if (commands.contains(name)) {
            plugin.onCommand(sender, new Command(name), w[0], Arrays.copyOfRange(w, 1, w.length));
        } else if (name.equals("stop")) {
            running = false;
            plugin.onDisable();
        } else {
            sender.sendMessage("Unknown command.");
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned, unlike Bukkit, which also registers the listener
        // class's own non-public handlers.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) handlers.put(m, listener);
        }
    }

    /**
     * Every matching handler runs in registration order, cancelled or not; Bukkit orders them by
     * EventPriority and skips cancelled events for ignoreCancelled handlers.
     */
    private void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Method, Listener> h : handlers.entrySet()) {
            if (h.getKey().getParameterTypes()[0].isInstance(event)) h.getKey().invoke(h.getValue(), event);
        }
    }

    /**
     * Returns nothing, where Bukkit's scheduler returns a BukkitTask that can be cancelled.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        timers.put(task, new long[] {tick + delay, period});
    }

    /**
     * Starts a new thread per call and returns nothing; Bukkit's version returns a BukkitTask.
     */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        new Thread(task).start();
    }

    // One tick of the main thread: runs the timer tasks that are due.
    public void tick() {
        tick++;
        timers.forEach((task, t) -> {
            if (tick >= t[0]) {
                t[0] += t[1];
                task.run();
            }
        });
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(message);
    }
}
