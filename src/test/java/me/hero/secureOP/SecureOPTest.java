/*
 * Each test writes SecureOP/config.yml into a fresh temporary folder, constructs a StandInServer
 * that enables the plug-in from that folder, then feeds it console lines (join, perm, as, plain
 * commands) and checks the Player fields, staff messages, webhook posts and log records that
 * follow. setUp must run before any config() call, because it opens the local HTTP listener whose
 * port config() writes into the discord block. setUp also hooks the root logger so plug-in log
 * records land in logs. Every start() creates Mod with secureop.notify before any other player
 * joins, so Mod is the one staff member who can receive alerts.
 */
package me.hero.secureOP;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

// Drives SecureOP through the stand-in server as its console does: a test a job, then the rules.
class SecureOPTest {

    @TempDir
    File dir;
    private HttpServer hook;
    /**
     * Each entry is the request method, Content-Type and body joined by spaces; the HTTP server's
     * own thread adds them, so tests wait with poll instead of reading at once.
     */
    private final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Thread-safe because records can be published from whatever thread logs, not only the test
     * thread.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Keeps only each record's message text, so assertions compare plain strings.
     */
    private final Handler logHandler = new Handler() {
        public void publish(LogRecord r) { logs.add(r.getMessage()); }
        public void flush() {}
        public void close() {}
    };
    /**
     * Replaced on each start(); the StandInServer constructor also points Bukkit.server at it.
     */
    private StandInServer server;
    private Player mod;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which config() reads back through getAddress().
        hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/", ex -> {
            posts.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Status 204 with length -1 accepts the post and sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        hook.start();
        // Loggers pass records up to the root by default, so this handler sees the plug-in's
        // logger as well as any other.
        Logger.getLogger("").addHandler(logHandler);
    }

    @AfterEach
    void tearDown() {
        hook.stop(0);
        // Each test adds a new handler; removing it keeps earlier tests' handlers from collecting
        // later records.
        Logger.getLogger("").removeHandler(logHandler);
    }

    // Writes config.yml, with the webhook at the listener.
    private void config(String yaml) throws Exception {
        File file = new File(dir, "SecureOP/config.yml");
        file.getParentFile().mkdirs();
        // The discord block is appended after the given yaml, so no test has to repeat it.
        Files.writeString(file.toPath(), yaml + "\ndiscord: {enabled: true, webhook-url: 'http://127.0.0.1:"
                + hook.getAddress().getPort() + "/'}\n");
    }

    // Starts the server with Admin and Helper allowed, and Mod online as staff.
    private void start(String yaml) throws Exception {
        config("allowed-ops: [Admin, Helper]\n" + yaml);
        server = new StandInServer(getClass().getClassLoader(), dir);
        // perm creates Mod while offline; the join below brings Mod online so alerts can reach it.
        server.line("perm Mod secureop.notify");
        mod = join("Mod");
    }

    private Player join(String args) throws Exception {
        server.line("join " + args);
        // Only the first word is the name, so "Griefer op" returns Griefer.
        return server.player(args.split(" ")[0]);
    }

    private void assertPosted(String content) throws Exception {
        // poll gives null after 5 seconds, so a missing post fails with null as the actual value;
        // the body is compared as exact JSON text.
        assertEquals("POST application/json {\"content\":\"" + content + "\"}", posts.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void enableWritesConfigThenNormalizesTheAllowLists() throws Exception {
        // With no config.yml in the data folder yet, enabling must create it.
        new StandInServer(getClass().getClassLoader(), dir);
        File file = new File(dir, "SecureOP/config.yml");
        assertTrue(file.exists());
        String other = "00000000-0000-0000-0000-000000000001";
        // Of the names only Admin counts and the blank one is dropped; of the UUIDs the malformed
        // one goes and the repeated one is kept once, so the saved list is other followed by
        // Admin's name-based UUID.
        config("allowed-ops: [Admin, '  ']\nallowed-uuids: [not-a-uuid, " + other + ", " + other + "]");
        server = new StandInServer(getClass().getClassLoader(), dir);
        String admin = server.player("Admin").getUniqueId().toString();
        assertEquals(List.of(other, admin), FileConfiguration.load(file).getStringList("allowed-uuids"));
        server.line("stop");
        // The first server is never sent stop, so the log holds two enables, a single disable and
        // nothing else.
        assertEquals(List.of("SecureOP enabled.", "SecureOP enabled.", "SecureOP disabled."), logs);
    }

    @Test
    void joinDeopsAndKicksOpNotAllowedAndLeavesAllowedOpAlone() throws Exception {
        start("kick-message: '&cBye'");
        Player other = join("Other");
        Player griefer = join("Griefer op");
        // Griefer is not in allowed-ops, so it loses op, goes offline and is set to survival; '&c'
        // in kick-message becomes '§c'.
        assertFalse(griefer.op || griefer.online);
        assertEquals(GameMode.SURVIVAL, griefer.gameMode);
        assertEquals("§cBye", griefer.kickMessage);
        assertEquals(List.of("§c[SecureOP] Unauthorized OP: §fGriefer"), mod.messages);
        // Other lacks secureop.notify, so it gets no alert.
        assertEquals(List.of(), other.messages);
        assertPosted("[SecureOP] Unauthorized OP: Griefer");
        assertTrue(join("Admin op").op);
    }

    @Test
    void opCommandNeedsAllowedSenderAndTarget() throws Exception {
        start("unauthorized-command-message: '&cNo'");
        Player builder = join("Builder");
        Player admin = join("Admin");
        // Builder is not an allowed sender, so the command event is cancelled and line returns
        // true.
        assertTrue(server.line("as Builder /op Builder"));
        assertEquals(List.of("§cNo"), builder.messages);
        assertPosted("[SecureOP] Blocked OP command from Builder");
        // Admin may op, but Builder is not an allowed target; the minecraft: prefix is matched
        // too.
        assertTrue(server.line("as Admin /minecraft:op Builder"));
        assertEquals(List.of("§cThat player is not allowed to be OP."), admin.messages);
        assertEquals(List.of("§c[SecureOP] Blocked OP command: §fBuilder",
                "§c[SecureOP] Blocked unauthorized OP target: §fBuilder"), mod.messages);
        // Sender and target are both allowed, so the event is not cancelled and the command runs.
        assertFalse(server.line("as Admin /op Helper"));
    }

    @Test
    void deopCommandNeedsAllowedSender() throws Exception {
        start("");
        Player builder = join("Builder");
        assertTrue(server.line("as Builder /deop Helper"));
        assertEquals(List.of("§cYou are not authorized."), builder.messages);
        assertPosted("[SecureOP] Blocked DEOP command from Builder");
        // Admin never joined; its command event still fires, and since Admin is allowed nothing is
        // blocked.
        assertFalse(server.line("as Admin /deop Helper"));
        assertEquals(List.of("§c[SecureOP] Blocked DEOP command: §fBuilder"), mod.messages);
    }

    @Test
    void consoleOpNeedsAllowedTargetAndConsoleDeopIsReported() throws Exception {
        start("");
        // Console op of a target outside allowed-ops is cancelled and reported to staff, webhook
        // and log.
        assertTrue(server.line("op Builder"));
        assertEquals(List.of("§c[SecureOP] Console OP blocked: §fBuilder"), mod.messages);
        assertPosted("[SecureOP] Console OP blocked: Builder");
        assertFalse(server.line("op Helper"));
        // Console deop is let through but still posted to the webhook and logged.
        assertFalse(server.line("deop Helper"));
        assertPosted("[SecureOP] Console DEOP: deop Helper");
        assertTrue(logs.containsAll(List.of("[SecureOP] Blocked console OP: Builder",
                "[SecureOP] Console DEOP: deop Helper")));
    }

    // Admin joins as op and is dropped from config.yml by a reload; then 20 ticks pass.
    private Player dropAdminAndTick(String yaml) throws Exception {
        start(yaml);
        Player admin = join("Admin op");
        // Rewrites config.yml without the allowed-ops line, so after the reload Admin is no longer
        // allowed.
        config(yaml);
        server.line("secureop reload");
        // After 19 ticks the scan has not yet run, so Admin keeps op; the tick below is the 20th,
        // when it must run.
        for (int i = 0; i < 19; i++) server.tick();
        assertTrue(admin.op);
        server.tick();
        return admin;
    }

    @Test
    void scanRemovesOnlineOpNotAllowedUnlessDisabled() throws Exception {
        Player admin = dropAdminAndTick("scan-interval-ticks: 20");
        assertFalse(admin.op || admin.online);
        assertEquals(GameMode.SURVIVAL, admin.gameMode);
        assertEquals(List.of("§c[SecureOP] Unauthorized OP removed: §fAdmin"), mod.messages);
        assertPosted("[SecureOP] Unauthorized OP removed: Admin");
        // With scan-enabled false the same 20 ticks leave Admin as op.
        assertTrue(dropAdminAndTick("scan-enabled: false\nscan-interval-ticks: 20").op);
    }

    @Test
    void secureopReloadNeedsPermissionAndDropsRemovedEntries() throws Exception {
        start("");
        Player admin = join("Admin");
        // Admin is an allowed op but lacks secureop.reload, so the reload is refused.
        server.line("as Admin /secureop reload");
        assertEquals(List.of("§cYou do not have permission."), admin.messages);
        // Drops Admin and Helper from allowed-ops, which only takes effect once Mod's reload below
        // runs.
        config("");
        server.line("perm Mod secureop.reload");
        server.line("as Mod /secureop reload");
        // With no arguments /secureop answers with its usage line.
        server.line("as Mod /secureop");
        assertEquals(List.of("§aSecureOP config reloaded.", "§eSecureOP §7- §f/secureop reload"), mod.messages);
        // After the reload Admin is no longer an allowed sender, so its /op is cancelled.
        assertTrue(server.line("as Admin /op Admin"));
    }

    @Test
    void permissionModeAllowsExactlyTheBypassHolders() throws Exception {
        // In permission mode the bypass permission decides instead of allowed-ops: Staff holds
        // op.ok and stays op, while Admin, though listed, loses op.
        start("use-permission: true\nbypass-permission: op.ok");
        server.line("perm Staff op.ok");
        assertTrue(join("Staff op").op);
        assertFalse(join("Admin op").op);
    }

    @Test
    void webhookGetsEscapedJsonAndItsFailureOnlyLogsAWarning() throws Exception {
        start("");
        // JSON escaping turns the quote into \" and the backslash into \\, so the name Gr"ief\er
        // is sent as Gr\"ief\\er.
        join("Gr\"ief\\er op");
        assertPosted("[SecureOP] Unauthorized OP: Gr\\\"ief\\\\er");
        // With the listener gone the post fails; the join must still complete, and after the sleep
        // gives the send time, a log record starting with Discord error is expected.
        hook.stop(0);
        join("Griefer op");
        Thread.sleep(1000);
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("Discord error")));
    }

    @Test
    void staffAlertsGoToNobodyWhenAlertStaffIsFalse() throws Exception {
        // Mod holds secureop.notify, yet alert-staff false means no alert reaches it.
        start("alert-staff: false");
        join("Griefer op");
        assertEquals(List.of(), mod.messages);
    }

    @Test
    void opGuardMatchesOnlyOpCommandLinesAndNamesWithExactCase() throws Exception {
        start("");
        // Names match with exact case: admin is not Admin, so it loses op.
        assertFalse(join("admin op").op);
        join("Admin");
        // The command name is matched ignoring case, so /OP from the not-allowed admin is
        // cancelled.
        assertTrue(server.line("as admin /OP admin"));
        // /ops is a different command and /op alone has no target; neither is cancelled.
        assertFalse(server.line("as admin /ops admin"));
        assertFalse(server.line("as admin /op"));
        // An allowed sender may deop a player who is not in allowed-ops.
        assertFalse(server.line("as Admin /deop admin"));
        assertFalse(server.line("as Admin /op ADMIN"));
    }
}
