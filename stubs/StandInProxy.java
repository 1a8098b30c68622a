/*
 * A plain stand-in for the BungeeCord proxy, which no registry serves here; it is not the proxy.
 * It loads the plug-ins of a folder through the API's own PluginManager, as the proxy does, then
 * reads typed lines: a plain line is a console command, and "connect <player> <server>",
 * "perm <player> <permission>", "chat <player> /<command>" and "tab <player> <text>" play what
 * players do. Every message sent is printed on one line after its receiver's name. Only the members
 * that the plug-in and the PluginManager call do work; the rest are unsupported.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer
{

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, Sender> players = new HashMap<>();
    private final Sender console = new Sender("CONSOLE", CommandSender.class);
    private final StringBuilder out = new StringBuilder();
    private final PluginManager pluginManager;

    public StandInProxy(File pluginsFolder, String... serverNames)
    {
        this.pluginsFolder = pluginsFolder;
        for (String name : serverNames)
        {
            servers.put(name, (ServerInfo) answer(ServerInfo.class, "getName", name));
        }
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws IOException
    {
        StandInProxy proxy = new StandInProxy(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            try
            {
                System.out.print(proxy.run(line));
            }
            catch (RuntimeException e)
            {
                System.out.println(e);
            }
        }
    }

    /** Runs one typed line and returns the messages it sent, one a line. */
    public String run(String line)
    {
        out.setLength(0);
        String[] words = line.trim().split(" ", 3);
        switch (words[0])
        {
            case "connect":
                Sender player = player(words[1]);
                // getInfo works on the returned Server, but the connect line names no server that
                // the proxy lacks; a missing one gives a Server whose getInfo returns null.
                player.server = (Server) answer(Server.class, "getInfo", servers.get(words[2]));
                pluginManager.callEvent(new ServerConnectedEvent((ProxiedPlayer) player.self, player.server));
                break;
            case "perm":
                player(words[1]).permissions.add(words[2]);
                break;
            case "chat":
                pluginManager.dispatchCommand((CommandSender) player(words[1]).self, words[2].substring(1));
                break;
            case "tab":
                player = player(words[1]);
                TabCompleteEvent event = new TabCompleteEvent((ProxiedPlayer) player.self, player.server, words[2],
                        new ArrayList<>());
                pluginManager.callEvent(event);
                out.append(words[1] + " tab: " + event.getSuggestions() + "\n");
                break;
            default:
                pluginManager.dispatchCommand((CommandSender) console.self, line);
        }
        return out.toString();
    }

    private Sender player(String name)
    {
        return players.computeIfAbsent(name, n -> new Sender(n, ProxiedPlayer.class));
    }

    /** An object of the given interface that answers one method with a value. */
    private static Object answer(Class<?> type, String method, Object value)
    {
        return java.lang.reflect.Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] { type },
                (self, m, args) ->
                {
                    if (m.getName().equals(method)) return value;
                    // equals, hashCode and toString also reach this handler, so these objects
                    // throw on them, unlike the proxy's ServerInfo and Server objects.
                    throw new UnsupportedOperationException(m.getName());
                });
    }

    /** The console, which holds every permission, or a player, who holds those granted. */
    private class Sender implements InvocationHandler
    {
        final String name;
        final Set<String> permissions = new HashSet<>();
        final Object self;
        Server server;

        Sender(String name, Class<?> type)
        {
            this.name = name;
            this.self = java.lang.reflect.Proxy.newProxyInstance(StandInProxy.class.getClassLoader(),
                    new Class<?>[] { type }, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            switch (method.getName())
            {
                case "getServer":
                    return server;
                case "hasPermission":
                    return this == console || permissions.contains(args[0]);
                case "sendMessage":
                    Object message = args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toLegacyText() : args[0];
                    out.append(name + ": " + message.toString().replace("\n", "\\n") + "\n");
                    return null;
                default:
                    // getName and every other ProxiedPlayer or CommandSender method throw here,
                    // while the proxy's senders answer them; a plug-in that asks for a sender's
                    // name fails under this stub.
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }

    @Override
    public Map<String, ServerInfo> getServers()
    {
        return servers;
    }

    @Override
    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder()
    {
        return pluginsFolder;
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    public Collection<String> getDisabledCommands()
    {
        // No command is ever disabled, whereas the proxy returns the disabled commands listed in
        // its config.
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig()
    {
        // A new object on each call that answers only isLogCommands, with false; any other
        // ProxyConfig getter throws, where the proxy returns the values read from its config.
        return (ProxyConfig) answer(ProxyConfig.class, "isLogCommands", false);
    }

    @Override
    public String getTranslation(String name, Object... args)
    {
        // Returns the key itself and ignores args, whereas BungeeCord looks the key up in its
        // message bundle and formats it with args.
        return name;
    }

    // Not used by the plug-in or the PluginManager.
    @Override
    public String getName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe()
    {
        throw new UnsupportedOperationException();
    }
}
