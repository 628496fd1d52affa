package org.bukkit.command;

/**
 * Stand-in for Bukkit's command: a name the console and players can type.
 */
public class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
