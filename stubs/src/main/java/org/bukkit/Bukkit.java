package org.bukkit;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.ConsoleServer;

/**
 * Stand-in for Bukkit's static entry point: it hands every call on to the running stand-in server.
 */
public final class Bukkit {
    private static ConsoleServer server;

    private Bukkit() {}

    public static void setServer(ConsoleServer server) { Bukkit.server = server; }

    public static ConsoleServer getServer() { return server; }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * The online player with exactly this name, in any case.
     */
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    /**
     * The exact match, else the first online player whose name starts with the given text.
     */
    public static Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)).findFirst().orElse(null);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
}
