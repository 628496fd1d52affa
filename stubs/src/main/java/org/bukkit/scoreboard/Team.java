package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.ChatColor;

/**
 * Stand-in for a scoreboard team: a name, a colour and its entries. Once unregistered it refuses
 * further use.
 */
public class Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private ChatColor color = ChatColor.RESET;

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    private void checkRegistered() {
        if (scoreboard.teams.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
    }

    public String getName() { return name; }

    public ChatColor getColor() { return color; }

    public void setColor(ChatColor color) {
        checkRegistered();
        this.color = color;
    }

    public boolean hasEntry(String entry) { return entries.contains(entry); }

    /**
     * Moves the entry here from any other team of the scoreboard.
     */
    public void addEntry(String entry) {
        checkRegistered();
        Team previous = scoreboard.getEntryTeam(entry);
        if (previous != null) previous.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        checkRegistered();
        return entries.remove(entry);
    }

    public void unregister() {
        checkRegistered();
        scoreboard.teams.remove(name);
    }
}
