package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Stand-in for a Minecraft server with the Bukkit API: no world, no network and no vanilla
 * commands. It loads the plug-in jars in plugins/, then reads console lines:
 * join &lt;name&gt; [locale] [op], cmd &lt;name&gt; &lt;command&gt; [args…],
 * console &lt;command&gt; [args…], tab &lt;name&gt; &lt;command&gt; [args…],
 * click &lt;name&gt; &lt;raw slot&gt;, list, and stop. It prints one line for each thing a player or
 * the console would see.
 */
public class ConsoleServer {
    private final File root;
    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final CommandSender console = message -> print("CONSOLE: " + message);

    /**
     * A server whose plugins/ folder lies in root; it becomes the one that Bukkit hands on to.
     */
    public ConsoleServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ConsoleServer server = new ConsoleServer(new File("."), out);
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.execute(line);
        }
    }

    /**
     * Loads every jar in plugins/, each in its own class loader, in name order.
     */
    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                load(loader, loader.findResource("plugin.yml"));
            } catch (Exception e) {
                print("could not load " + jar.getName() + ": " + e);
            }
        }
    }

    /**
     * Reads plugin.yml, creates its main class in the given loader, sets its data folder, registers
     * its commands and enables it.
     */
    public JavaPlugin load(ClassLoader loader, URL pluginYml) throws Exception {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(pluginYml.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.initialize(name, new File(root, "plugins/" + name), loader);
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared != null) {
            for (String command : declared.getKeys(false)) {
                commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, plugin));
            }
        }
        plugin.onEnable();
        print("enabled " + name);
        return plugin;
    }

    /**
     * Runs one console line and gives back what it printed.
     */
    public String execute(String line) {
        printed.setLength(0);
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words);
                case "cmd" -> dispatchCommand(player(words[1]), rest(line, 2));
                case "console" -> dispatchCommand(console, rest(line, 1));
                case "tab" -> tab(player(words[1]), rest(line, 2));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
                case "list" -> players.values().forEach(p -> {
                    Team team = scoreboardManager.getMainScoreboard().getEntryTeam(p.getName());
                    print(p.getName() + " | " + p.getPlayerListName() + " | " + (team == null ? "no team" : team.getName() + " " + team.getColor().name()));
                });
                case "" -> { }
                default -> print("unknown console command: " + words[0]);
            }
        } catch (Exception e) {
            printError(e);
        }
        return printed.toString();
    }

    /**
     * The line without its first words, keeping a trailing space.
     */
    private static String rest(String line, int words) {
        String rest = line.stripLeading();
        for (int i = 0; i < words; i++) {
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1).stripLeading();
        }
        return rest;
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /**
     * The UUID is made from the name as an offline-mode server makes it, so it stays the same.
     */
    private void join(String[] words) {
        String name = words[1];
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            print(name + " is already online");
            return;
        }
        String locale = "en_us";
        boolean op = false;
        for (int i = 2; i < words.length; i++) {
            if (words[i].equalsIgnoreCase("op")) op = true; else locale = words[i];
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, id, locale, op);
        players.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void tab(Player player, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        List<String> completions = command == null ? List.of() : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print(player.getName() + " completions: " + completions);
    }

    private void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print(player.getName() + " has no inventory open");
            return;
        }
        Inventory top = view.getTopInventory();
        InventoryClickEvent event = new InventoryClickEvent(player, view, rawSlot,
                rawSlot >= 0 && rawSlot < top.getSize() ? top.getItem(rawSlot) : null);
        pluginManager.callEvent(event);
        print(player.getName() + " click on " + rawSlot + (event.isCancelled() ? " cancelled" : " not cancelled"));
    }

    /**
     * Runs a plug-in command; any other line is printed and kept, as the stand-in runs no
     * vanilla command.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = getCommand(parts[0]);
        if (command == null) {
            print((sender instanceof Player p ? p.getName() : "CONSOLE") + " runs: " + commandLine);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    /**
     * The online player with exactly this name, in any case.
     */
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    public PluginManager getPluginManager() { return pluginManager; }

    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }

    public CommandSender getConsoleSender() { return console; }

    public void print(String line) {
        printed.append(line).append('\n');
        out.println(line);
    }

    /**
     * An exception thrown by a plug-in is printed, and the server goes on.
     */
    public void printError(Throwable error) {
        StackTraceElement[] trace = error.getStackTrace();
        print("error: " + error + (trace.length > 0 ? " at " + trace[0] : ""));
    }
}
