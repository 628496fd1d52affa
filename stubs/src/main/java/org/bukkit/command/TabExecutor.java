package org.bukkit.command;

/**
 * Stand-in for Bukkit's TabExecutor: both executor and completer.
 */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
