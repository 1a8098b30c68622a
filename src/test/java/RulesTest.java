import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.event.TabCompleteEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Loads the packaged plug-in into the stand-in proxy of stubs/ and drives it as the console and
 * players do. Every test starts from CONFIG, in which skyblock has no entry yet.
 */
class RulesTest
{

    /**
     * RulesOnJoin is false, so connecting prints nothing unless a test turns it on. skyblock is a
     * server of the proxy that is absent here, and the tests check that reload adds defaults for
     * it.
     */
    private static final String CONFIG = "RulesOnJoin: false\nServers:\n  lobby:\n    Rules:\n"
            + "    - '&aBe kind.'\n  survival:\n    Rules:\n    - '&cNo griefing.'\n";

    /**
     * Shared by all tests and built once in start(); a test that changes players or permissions
     * changes them for the tests that follow.
     */
    private static StandInProxy proxy;
    private static Path config;
    /**
     * The file exactly as the plug-in wrote it when first enabled, captured before reset()
     * overwrites it.
     */
    private static String firstConfig;

    @BeforeAll
    static void start() throws IOException
    {
        Path plugins = Files.createTempDirectory("plugins");
        // The jar must already be packaged under target; otherwise Files.copy throws
        // NoSuchFileException and every test fails in setup.
        Files.copy(Path.of("target", "Rules-1.0.jar"), plugins.resolve("Rules-1.0.jar"));
        // The constructor detects, loads and enables the plug-ins in the folder, so the jar has to
        // be copied in first.
        proxy = new StandInProxy(plugins.toFile(), "lobby", "survival", "skyblock");
        config = plugins.resolve("Rules").resolve("config.yml");
        firstConfig = Files.readString(config);
        // admin stands on lobby, so a bare /rules from admin lists lobby's rules, as
        // reloadReadsHandEditsAndNeedsPermission expects.
        proxy.run("connect admin lobby");
        for (String permission : new String[] { "other", "reload", "add", "remove", "clear" })
        {
            proxy.run("perm admin Brules." + permission);
        }
        // guest holds no permission and stays on survival for every test.
        proxy.run("connect guest survival");
    }

    @BeforeEach
    void reset() throws IOException
    {
        Files.writeString(config, CONFIG);
        // A plain line runs as the console, which holds every permission, so this reload always
        // succeeds and its message is discarded.
        proxy.run("rules reload");
    }

    @Test
    void enableWritesDefaultsAndReloadFillsServersWithoutRules() throws IOException
    {
        // The defaults written on enable differ from those that reload writes for a missing
        // server, checked below.
        assertTrue(firstConfig.contains("RulesOnJoin: false\n"));
        for (String server : new String[] { "lobby", "survival", "skyblock" })
        {
            assertTrue(firstConfig.contains("  " + server + ":\n    Rules:\n"
                    + "    - '&11.- &2Do not use hacked clients.'\n    - '&12.- &2Respect the staff.'\n"), server);
        }
        String now = Files.readString(config);
        // Reload keeps the existing entries exactly as written and puts skyblock's defaults after
        // them.
        assertTrue(now.startsWith(CONFIG));
        assertTrue(now.contains("  skyblock:\n    Rules:\n    - '&11.- &2Default rule.'\n    - '&12.- &2Default rule #2.'\n"));
    }

    @Test
    void rulesShowsTheCurrentServersRulesInColour()
    {
        assertEquals("guest: §f§eServer survival's rules:\\n§cNo griefing.\n", proxy.run("chat guest /rules"));
    }

    @Test
    void helpShowsOnlyTheLinesOfPermissionsHeld()
    {
        proxy.run("perm helper Brules.other");
        proxy.run("perm helper Brules.clear");
        // h is taken as help; helper holds only other and clear, so only those lines and the line
        // for help itself appear.
        String some = proxy.run("chat helper /rules h");
        assertTrue(some.contains("/rules §b<help/h>") && some.contains("§b<server>") && some.contains("§bclear <server>"));
        assertFalse(some.contains("§breload") || some.contains("§badd") || some.contains("§bremove"));
        String all = proxy.run("chat admin /rules help");
        assertTrue(all.contains("§breload") && all.contains("§badd") && all.contains("§bremove"));
    }

    @Test
    void otherServersRulesNeedPermissionAndAKnownServer()
    {
        assertEquals("admin: §f§eServer survival's rules:\\n§cNo griefing.\n", proxy.run("chat admin /rules survival"));
        assertEquals("guest: §f§cNo permissions.\n", proxy.run("chat guest /rules lobby"));
        assertEquals("admin: §f§cThe specified server does not exists.\n", proxy.run("chat admin /rules nowhere"));
    }

    @Test
    void reloadReadsHandEditsAndNeedsPermission() throws IOException
    {
        Files.writeString(config, CONFIG.replace("Be kind.", "Be nice."));
        assertEquals("guest: §f§cNo permissions.\n", proxy.run("chat guest /rules reload"));
        assertEquals("admin: §f§aConfig. reloaded.\n", proxy.run("chat admin /rules reload"));
        assertTrue(proxy.run("chat admin /rules").endsWith("§aBe nice.\n"));
    }

    @Test
    void addStoresTheTextAfterTheServerInAnyCase() throws IOException
    {
        // The subcommand matches in any case, and the rule is all the text after the server, even
        // words like add lobby. It is stored with & codes and echoed with §.
        assertEquals("admin: §f§aNew rule added: §dNo add lobby spam\n", proxy.run("chat admin /rules Add lobby &dNo add lobby spam"));
        assertTrue(Files.readString(config).contains("    - '&aBe kind.'\n    - '&dNo add lobby spam'\n"));
        assertEquals("admin: §f§cUsage: /rules add <server> <rule>\n", proxy.run("chat admin /rules add"));
        assertEquals("admin: §f§cThe specified server does not exist.\n", proxy.run("chat admin /rules add nowhere x"));
        assertEquals("guest: §f§cNo permissions.\n", proxy.run("chat guest /rules add lobby x"));
    }

    @Test
    void removeTakesOnlyAnExactRule() throws IOException
    {
        // Removal compares the stored text exactly, colour codes included, so the text without &a
        // is not found.
        assertEquals("admin: §f§cThe specified rule does not exist.\n", proxy.run("chat admin /rules remove lobby Be kind."));
        assertEquals("admin: §f§cRule removed: §aBe kind.\n", proxy.run("chat admin /rules remove lobby &aBe kind."));
        assertFalse(Files.readString(config).contains("Be kind."));
        proxy.run("chat admin /rules add lobby &dNo remove lobby signs");
        // A rule containing the words remove lobby is still removed whole.
        assertEquals("admin: §f§cRule removed: §dNo remove lobby signs\n", proxy.run("chat admin /rules remove lobby &dNo remove lobby signs"));
    }

    @Test
    void clearEmptiesAServerOnce()
    {
        assertEquals("admin: §f§asurvival's rules cleared.\n", proxy.run("chat admin /rules clear survival"));
        // Once a server is cleared, a second clear reports that it has no rules instead of
        // succeeding again.
        assertEquals("admin: §f§cThe specified server has no rules.\n", proxy.run("chat admin /rules clear survival"));
        assertEquals("admin: §f§cThe specified server does not exist.\n", proxy.run("chat admin /rules clear nowhere"));
    }

    @Test
    void rulesAreSentOnJoinOnlyWhenRulesOnJoinIsTrue() throws IOException
    {
        // Both connects send lobby's rules only when RulesOnJoin is true, and the flag takes
        // effect only after the reload.
        assertEquals("", proxy.run("connect joiner lobby"));
        Files.writeString(config, CONFIG.replace("false", "true"));
        proxy.run("rules reload");
        assertEquals("joiner: §f§eServer lobby's rules:\\n§aBe kind.\n", proxy.run("connect joiner lobby"));
    }

    @Test
    void tabOffersEveryServerAfterTheCommandOnly()
    {
        // Suggestions come in the proxy's server order. The typed prefix sky does not narrow them,
        // and nothing is offered until a space follows the command.
        assertEquals("guest tab: [lobby, survival, skyblock]\n", proxy.run("tab guest /rules "));
        assertEquals("guest tab: [lobby, survival, skyblock]\n", proxy.run("tab guest /rl sky"));
        assertEquals("guest tab: []\n", proxy.run("tab guest /r"));
        List<String> made = new ArrayList<>(List.of("made"));
        // An event whose sender is null leaves suggestions made by others as they were.
        ProxyServer.getInstance().getPluginManager().callEvent(new TabCompleteEvent(null, null, "/rules ", made));
        assertEquals(List.of("made"), made);
    }

    @Test
    void aliasRunsTheSameCommand()
    {
        assertEquals(proxy.run("chat guest /rules"), proxy.run("chat guest /rl"));
    }
}
