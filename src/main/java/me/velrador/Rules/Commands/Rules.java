/*
 * Handles the /rules command, also reachable as /rl, by branching first on the argument count and
 * then on the first argument. With no arguments a player sees the rules of the server they are on.
 * One argument selects reload, help, a usage hint or another server's rules; two arguments clear a
 * server; three or more add or remove a rule. All reads and writes go through the Main instance
 * passed in, which holds the YAML configuration and saves it after each change.
 */
package me.velrador.Rules.Commands;

import me.velrador.Rules.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Rules extends Command 
{

    /**
     * Plugin instance whose config and rule helpers every subcommand uses.
     */
    private Main pl;

    public Rules(Main pl)
    {
        // Registers the name rules with no command permission and rl as its only alias; permission
        // checks happen per subcommand inside execute.
        super("rules", null, new String[] { "rl" });
        this.pl = pl;
    }

    @Override
    public void execute(CommandSender sender, String[] args) 
    {
        if (args.length == 0)
        {
            // Console and other non-player senders have no current server, so they get no reply
            // here.
            if (!(sender instanceof ProxiedPlayer)) return;
            ProxiedPlayer p = (ProxiedPlayer) sender;
            // The server name from the player's connection is the same key used under Servers in
            // the config, so msg looks up that server's list.
            String server = p.getServer().getInfo().getName();
            sender.sendMessage(new TextComponent(pl.msg(server)));
        }
        // Keywords are checked with exact, case-sensitive matches before the server lookup, so a
        // server named reload, help, h, add, remove or clear is never shown this way.
        if (args.length == 1)
        {
            if (args[0].equals("reload"))
            {
                if (sender.hasPermission("Brules.reload"))
                {
                    // Rereads config.yml from disk and, through put, gives default rules to any
                    // proxy server still missing a list.
                    pl.loadConfig();
                    sender.sendMessage(new TextComponent(ChatColor.GREEN + "Config. reloaded."));
                }
                else
                {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "No permissions."));
                }
                return;
            }
            if (args[0].equals("help") || args[0].equals("h"))
            {
                StringBuilder sb = new StringBuilder();
                sb.append(ChatColor.GRAY +""+ ChatColor.BOLD +""+ ChatColor.STRIKETHROUGH + "---------------------------------------------\n");
                sb.append(ChatColor.YELLOW + "/rules\n   §6- See the rules of current server.\n");
                sb.append(ChatColor.YELLOW + "/rules §b<help/h>\n   §6- Plugin help\n");
                // Each optional line is added only when the sender holds the matching permission,
                // so the help lists just the subcommands they can run.
                if (sender.hasPermission("Brules.other")) sb.append("§e/rules §b<server>\n   §6- See the rules of other server.\n");
                if (sender.hasPermission("Brules.reload")) sb.append("§e/rules §breload\n   §6- Reload the config.\n");
                if (sender.hasPermission("Brules.add")) sb.append("§e/rules §badd <server> <rule>\n"
                        + "   §6- Add a rule in any server.\n");
                if (sender.hasPermission("Brules.remove")) sb.append("§e/rules §bremove <server> <rule>\n"
                        + "   §6- Remove a rule in any server.\n");
                if (sender.hasPermission("Brules.clear")) sb.append("§e/rules §bclear <server>\n"
                        + "   §6- Clear the rules of any server.\n");
                sb.append(ChatColor.GRAY +""+ ChatColor.BOLD +""+ ChatColor.STRIKETHROUGH + "---------------------------------------------");
                String help = sb.toString().trim();
                sender.sendMessage(new TextComponent(help));
                return;
            }
            // With one argument these keywords lack their server or rule, so only the usage text
            // is shown.
            if (args[0].equals("add"))
            {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /rules add <server> <rule>"));
                return;
            }
            if (args[0].equals("remove"))
            {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /rules remove <server> <rule>"));
                return;
            }
            if (args[0].equals("clear"))
            {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /rules clear <server>"));
                return;
            }
            // Any other single word is taken as a server name; it exists when a Rules entry is
            // present in the config, not when the proxy knows the server.
            if (!pl.exists(args[0]))
            {
                sender.sendMessage(new TextComponent(ChatColor.RED + "The specified server does not exists."));
                return;
            }
            // Brules.other is checked after the existence check, so unknown names are reported
            // even to senders without that permission.
            if (sender.hasPermission("Brules.other"))
            {
                sender.sendMessage(new TextComponent(pl.msg(args[0])));
            }
            else
            {
                sender.sendMessage(new TextComponent(ChatColor.RED + "No permissions."));
            }
        }
        // Two arguments only handle clear; any other two-word input gets no reply.
        if (args.length == 2)
        {
            if (args[0].equals("clear"))
            {
                if (!sender.hasPermission("Brules.clear"))
                {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "No permissions."));
                    return;
                }
                if (pl.exists(args[1]))
                {
                    // clearRules returns false when the list is already empty, so clearing lobby
                    // twice reports cleared and then has no rules; the emptied list stays in the
                    // config, so exists keeps returning true.
                    if (pl.clearRules(args[1]))
                    {
                        sender.sendMessage(new TextComponent(ChatColor.GREEN + args[1] + "'s rules cleared."));

                    }
                    else
                    {
                        sender.sendMessage(new TextComponent(ChatColor.RED + "The specified server has no rules."));
                    }
                }
                else
                {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "The specified server does not exist."));
                }
            }
        }
        if(args.length > 2)
        {
            // Unlike the other keywords, add is matched ignoring case.
            if (args[0].equalsIgnoreCase("add"))
            {
                if(!sender.hasPermission("Brules.add"))
                {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "No permissions."));
                    return;
                }
                
                // Rejoins all arguments with single spaces so the rule can be cut out of the full
                // line by the length of the first two words.
                StringBuilder sb = new StringBuilder();
                for (String item : args)
                {
                    sb.append(item + " ");
                }
                String all = sb.toString().trim();
                
                if (pl.exists(args[1]))
                {
                    // For args ["add","lobby","&aNo","spam"], all is "add lobby &aNo spam" and r
                    // becomes "&aNo spam": the text after the server name, whatever case "add" was
                    // typed in.
                    String r = all.substring((args[0] + " " + args[1]).length()).trim();
                    // addRule appends at the end and saves; a rule equal to one already stored is
                    // added again.
                    pl.addRule(args[1], r);
                    // The confirmation shows the rule with & colour codes rendered, while the
                    // stored text keeps the & form.
                    sender.sendMessage(new TextComponent(ChatColor.GREEN + "New rule added: " + 
                            ChatColor.translateAlternateColorCodes('&', r)));
                    
                }
                else
                {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "The specified server does not exist."));
                }
            }
            // The rule text given must equal a stored entry exactly, & codes included.
            if (args[0].equals("remove"))
            {
                if(!sender.hasPermission("Brules.remove"))
                {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "No permissions."));
                    return;
                }
                
                StringBuilder sb = new StringBuilder();
                for (String item : args)
                {
                    sb.append(item + " ");
                }
                String all = sb.toString().trim();
                
                if (pl.exists(args[1]))
                {
                    // Extracted the same way as for add, e.g. args remove lobby &12.- &2Respect
                    // the staff. give r as &12.- &2Respect the staff.
                    String r = all.substring((args[0] + " " + args[1]).length()).trim();
                    // If the same rule is stored more than once, only its first entry is removed.
                    if (pl.removeRule(args[1], r))
                    {
                        sender.sendMessage(new TextComponent(ChatColor.RED + "Rule removed: " 
                                + ChatColor.translateAlternateColorCodes('&', r)));
                    }
                    else
                    {
                        sender.sendMessage(new TextComponent(ChatColor.RED + "The specified rule does not exist."));
                    }
                }
                else
                {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "The specified server does not exist."));
                }
            }
        }
    }
    
}
