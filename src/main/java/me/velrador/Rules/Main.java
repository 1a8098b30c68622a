/*
 * Keeps each proxy server's rule list in config.yml under Servers.<server>.Rules and offers
 * helpers to read, add, remove and clear those lists. onEnable registers this object as an event
 * listener and the /rules command, then loads the file, seeding default rules for servers without
 * a list. Each changing helper copies the stored list, edits the copy, writes it back with
 * config.set and saves the file at once. The same config holds the RulesOnJoin flag, which decides
 * whether rules are sent when a player connects to a backend server, while tab completion offers
 * server names after /rules or /rl.
 */
package me.velrador.Rules;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.velrador.Rules.Commands.Rules;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Main extends Plugin implements Listener
{
    
    /**
     * Self reference set in onEnable and cleared in onDisable; msg reads rules through it, so msg
     * relies on onEnable having run.
     */
    public Main pl;
    /**
     * In-memory YAML tree that all helpers read and write; saveConfig writes it to file.
     */
    public Configuration config;
    public File file;
    
    @Override
    public void onEnable() 
    {
        this.pl = this;
        ProxyServer.getInstance().getPluginManager().registerListener(this, this);
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new Rules(this));
        loadConfig();
    }
    
    @Override
    public void onDisable() 
    {
        this.pl = null;
    }
    
    @EventHandler
    public void onJoin(ServerConnectedEvent e)
    {
        ProxiedPlayer p = e.getPlayer();
        String server = e.getServer().getInfo().getName();
        // The message is built on every connect but sent only when RulesOnJoin is true.
        String msg = msg(server);
        if(config.getBoolean("RulesOnJoin")) p.sendMessage(new TextComponent(msg));
    }
    
    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.HIGH)
    public void onTab(TabCompleteEvent e)
    {
        List<String> suggestions = e.getSuggestions();
        // Leaves completions already supplied by other handlers untouched.
        if (!suggestions.isEmpty()) return;
        
        String[] args = e.getCursor().split(" ");
        // The added space lets the command word match below; e.g. the cursor /rl lob splits to /rl
        // and lob, args[0] becomes /rl plus a space, and every proxy server name is suggested
        // without filtering by lob.
        args[0] = args[0] + " ";
        for (String server : ProxyServer.getInstance().getServers().keySet())
        {
            if (((args.length > 0) && (args[0].equals("/rules ")))
                    ||args[0].equals("/rl "))
            {
                suggestions.add(server);
            }
        }
    }
    
    public ArrayList<String> getRules(String server)
    {
        String path = "Servers." + server + ".Rules";
        ArrayList<String> rules = new ArrayList<String>();
        // A missing path yields an empty list, so callers never get null.
        if (config.get(path)== null) return rules;
        for (String r : config.getStringList(path))
        {
            rules.add(r);
        }
        return rules;
    }
    
    public void addRule(String server, String rule)
    {
        String path = "Servers." + server + ".Rules";
        ArrayList<String> rules = getRules(server);
        rules.add(rule);
        // Writing the whole list back also creates the Servers.<server>.Rules path when it did not
        // exist.
        config.set(path, rules);
        saveConfig();
    }
    
    public Boolean removeRule(String server, String rule)
    {
        boolean removed = false;
        String path = "Servers." + server + ".Rules";
        ArrayList<String> rules = getRules(server);
        if (rules.contains(rule))
        {
            rules.remove(rule);
            config.set(path, rules);
            saveConfig();
            removed = true;
        }
        return  removed;
    }
    
    public Boolean clearRules(String server)
    {
        boolean cleared = false;
        String path = "Servers." + server + ".Rules";
        ArrayList<String> rules = getRules(server);
        // An already empty list is left alone and false is returned, with no save.
        if (!rules.isEmpty())
        {
            rules.clear();
            config.set(path, rules);
            saveConfig();
            cleared = true;
        }
        return cleared;
    }
    
    public Boolean exists(String server)
    {
        boolean found = false;
        // A server counts as existing as soon as it has a Rules entry, even an empty list.
        if (config.get("Servers." + server + ".Rules") != null) found = true;
        return found;
    }
    
    public String msg(String server)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(ChatColor.YELLOW + "Server " + server + "'s rules:\n");
        for (String r : pl.getRules(server))
        {
            sb.append(ChatColor.translateAlternateColorCodes('&', r) + "\n");
        }
        // trim drops the newline after the last rule; with no rules only the header line remains.
        return sb.toString().trim();
    }
    
    public void loadConfig()
    {
        try
        {
            if (!getDataFolder().exists()) {
                getDataFolder().mkdir();
            }

            file = new File(getDataFolder(), "config.yml");

            if (!file.exists()) {
                file.createNewFile();
            }

            // A file just created empty loads with no keys, and put then fills in the defaults.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after the try block whatever happened inside it.
        put();
    }
    
    public void saveConfig()
    {
        try
        {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public void put()
    {
        if (config.get("RulesOnJoin") == null)
        {
            config.set("RulesOnJoin", false);
        }
        
        // The two loops differ only in default text: a config with no Servers section gets the
        // sample rules, while a server missing from an existing section gets placeholder rules.
        if (config.get("Servers") == null)
        {
            for (String server : ProxyServer.getInstance().getServers().keySet())
            {
                if (config.get("Servers." + server + ".Rules") == null)
                {
                    // Each addRule call saves the file, so seeding n servers writes it 2n times
                    // before the final save.
                    addRule(server, "&11.- &2Do not use hacked clients.");
                    addRule(server, "&12.- &2Respect the staff.");
                }
            }
        }
        else
        {
            for (String server : ProxyServer.getInstance().getServers().keySet())
            {
                if (config.get("Servers." + server + ".Rules") == null)
                {
                    addRule(server, "&11.- &2Default rule.");
                    addRule(server, "&12.- &2Default rule #2.");
                }
            }
        }
        
        // Saves the RulesOnJoin default even when no rule was added.
        saveConfig();
    }
    
}
