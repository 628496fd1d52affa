/*
 * Runs a Bukkit plugin that gives each player a hex colour and applies it to their locator
 * waypoint, through a console waypoint command, and to their tab-list name, with an optional
 * status tag and scoreboard team colour. Settings come from config.yml and per-player state from
 * players.yml. loadInternal fills the in-memory maps; a change updates a map, calls saveData to
 * rewrite the file, then calls applyColor to redraw the player. Changes come from /locatorcolor
 * subcommands or from clicks in chest GUIs whose holders carry the target's UUID. Team mode snaps
 * colours to sixteen fixed team colours and remembers the earlier ones so they can be restored.
 */
package com.eldabex.tabandlocatorcolor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * One instance serves as plugin main class, event listener, command executor and tab completer,
 * and onEnable registers it for all of these roles.
 */
public class TabAndLocatorColorPlugin extends JavaPlugin implements Listener, TabExecutor {

    /**
     * Anchored, so the whole string must be six hex digits with an optional leading '#': 'ff8800'
     * and '#FF8800' match, while '#FF88' and 'red' do not.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("^#?[0-9A-Fa-f]{6}$");
    /**
     * Named colours accepted by normalizeColor, filled by the static block at the end of the
     * class; insertion order is kept, so tab completion lists them in that order.
     */
    private static final Map<String, String> COLOR_ALIASES = new LinkedHashMap<>();

    /**
     * Stored colour per player UUID, including offline players loaded from players.yml; applyColor
     * does nothing for a value that is not '#RRGGBB'.
     */
    private final Map<UUID, String> playerColors = new HashMap<>();
    /**
     * Per-player language value from the langs section, passed to LangManager when a player's
     * locale is resolved.
     */
    private final Map<UUID, String> languageOverrides = new HashMap<>();
    /**
     * Whether the tab-list symbol is shown; a missing entry counts as shown, see isSymbolVisible.
     */
    private final Map<UUID, Boolean> symbolVisibility = new HashMap<>();
    /**
     * Status id per player, kept in lower case; on load, ids that are not in statusEntries are
     * dropped.
     */
    private final Map<UUID, String> playerStatuses = new HashMap<>();
    /**
     * Colours players had before team mode changed them; they are restored and emptied when team
     * mode is turned off, and saved under team-mode.previous-colors so they outlast a restart.
     */
    private final Map<UUID, String> preTeamColors = new HashMap<>();

    /**
     * The data file and its parsed form; saveData rewrites the whole file from the maps on every
     * call.
     */
    private File dataFile;
    private YamlConfiguration dataConfig;

    /**
     * SYMBOL, NAME or BOTH, compared case-insensitively in applyColor; any other value shows the
     * plain name with no symbol.
     */
    private String tabMode;
    private String guiMode;
    /**
     * On load, players.yml takes precedence over config.yml, because saveData writes the live flag
     * into players.yml.
     */
    private boolean teamModeEnabled;
    private boolean allowNonOpTeamCommands;
    private boolean statusEnabled;
    /**
     * PREFIX puts the status tag before the name, OFF hides it, and any other value appends it.
     */
    private String statusDisplayMode;
    /**
     * Status id to text key and colour, in config order; that order decides which four statuses
     * get GUI buttons and the slot each one uses.
     */
    private final Map<String, StatusEntry> statusEntries = new LinkedHashMap<>();
    private boolean randomColorOnFirstJoin;
    private boolean allowDuplicateColors;
    private String symbol;
    private String defaultLocale;
    private String forceLanguage;
    private boolean syncClientLocale;
    private List<String> supportedLocales;
    /**
     * Row counts for the chest GUIs, which get rows times nine slots; the main GUI layout uses
     * slots up to 40, and the palette GUI uses slots up to 53.
     */
    private int rowsMain;
    private int rowsPalette;
    private int rowsPlayers;
    private LangManager lang;

    /**
     * Slot-to-palette maps for the main GUI, rebuilt on every load and used both to place items
     * and to decode clicks.
     */
    private final Map<Integer, WoolPalette> mainBaseSlots = new HashMap<>();
    private final Map<Integer, WoolPalette> mainPageSlots = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so loadInternal has a file to read
        // on first start.
        saveDefaultConfig();
        loadInternal();
        // getCommand returns null when the command is not declared in plugin.yml; requireNonNull
        // turns that into an immediate failure during enable.
        Objects.requireNonNull(getCommand("locatorcolor")).setExecutor(this);
        Objects.requireNonNull(getCommand("locatorcolor")).setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        // Players who are already online when the plugin enables, for example after a server
        // reload, get no join event, so they are set up here.
        for (Player online : Bukkit.getOnlinePlayers()) {
            ensureColorExists(online);
            ensureSymbolSetting(online);
            applyColor(online);
        }
    }

    /**
     * Reads every setting and all player data, replacing what was held before; onEnable and
     * /locatorcolor reload call it. Status entries must load before the statuses section, because
     * stored statuses are filtered against them.
     */
    private void loadInternal() {
        reloadConfig();
        this.tabMode = getConfig().getString("tab-color-mode", "SYMBOL");
        this.guiMode = getConfig().getString("gui-mode", "SIMPLE");
        this.allowNonOpTeamCommands = getConfig().getBoolean("allow-non-op-team-commands", false);
        this.statusEnabled = getConfig().getBoolean("status.enabled", true);
        this.statusDisplayMode = getConfig().getString("status.display-mode", "SUFFIX");
        loadStatusEntries();
        this.randomColorOnFirstJoin = getConfig().getBoolean("random-color-on-first-join", true);
        this.allowDuplicateColors = getConfig().getBoolean("allow-duplicate-colors", false);
        this.symbol = getConfig().getString("symbol", "■");
        this.defaultLocale = getConfig().getString("language.default-locale", "en_us");
        this.forceLanguage = getConfig().getString("language.force-language", "auto");
        this.syncClientLocale = getConfig().getBoolean("language.sync-client-locale", true);
        this.supportedLocales = getConfig().getStringList("language.supported-locales");
        this.rowsMain = getConfig().getInt("gui.rows-main", 5);
        this.rowsPalette = getConfig().getInt("gui.rows-palette", 6);
        this.rowsPlayers = getConfig().getInt("gui.rows-players", 6);
        // Rebuilt on every load so that a reload picks up the current supported-locales list.
        this.lang = new LangManager(this, supportedLocales);
        this.lang.ensureExternalLanguageFiles();
        this.lang.load();

        mainBaseSlots.clear();
        mainPageSlots.clear();
        // Palette i goes into main GUI slot i and its page button into slot 18 + i; the sixteen
        // palettes covered by the switches below fill slots 0-15 and 18-33.
        WoolPalette[] palettes = WoolPalette.values();
        for (int i = 0; i < palettes.length; i++) {
            mainBaseSlots.put(i, palettes[i]);
            mainPageSlots.put(18 + i, palettes[i]);
        }

        if (!getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            getDataFolder().mkdirs();
        }
        this.dataFile = new File(getDataFolder(), "players.yml");
        if (!dataFile.exists()) {
            // Copies the bundled players.yml on first start; false means an existing file is never
            // overwritten.
            saveResource("players.yml", false);
        }
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        // The maps are cleared before they are refilled, so entries removed from the file do not
        // remain after a reload.
        playerColors.clear();
        languageOverrides.clear();
        symbolVisibility.clear();
        playerStatuses.clear();
        preTeamColors.clear();
        this.teamModeEnabled = dataConfig.getBoolean("team-mode.enabled", getConfig().getBoolean("team-mode.enabled", false));
        if (dataConfig.isConfigurationSection("players")) {
            // A key that is not a UUID makes UUID.fromString throw IllegalArgumentException, and
            // that key is skipped; each section below follows the same pattern. Colours are kept
            // exactly as read.
            for (String key : Objects.requireNonNull(dataConfig.getConfigurationSection("players")).getKeys(false)) {
                try {
                    playerColors.put(UUID.fromString(key), dataConfig.getString("players." + key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (dataConfig.isConfigurationSection("langs")) {
            for (String key : Objects.requireNonNull(dataConfig.getConfigurationSection("langs")).getKeys(false)) {
                try {
                    languageOverrides.put(UUID.fromString(key), dataConfig.getString("langs." + key, "auto"));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (dataConfig.isConfigurationSection("symbol-visible")) {
            for (String key : Objects.requireNonNull(dataConfig.getConfigurationSection("symbol-visible")).getKeys(false)) {
                try {
                    symbolVisibility.put(UUID.fromString(key), dataConfig.getBoolean("symbol-visible." + key, true));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (dataConfig.isConfigurationSection("statuses")) {
            for (String key : Objects.requireNonNull(dataConfig.getConfigurationSection("statuses")).getKeys(false)) {
                try {
                    String status = dataConfig.getString("statuses." + key, "");
                    // Stored ids are matched in lower case against the loaded statuses, so a
                    // status that has been removed from config is dropped here.
                    if (status != null && statusEntries.containsKey(status.toLowerCase(Locale.ROOT))) {
                        playerStatuses.put(UUID.fromString(key), status.toLowerCase(Locale.ROOT));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (dataConfig.isConfigurationSection("team-mode.previous-colors")) {
            for (String key : Objects.requireNonNull(dataConfig.getConfigurationSection("team-mode.previous-colors")).getKeys(false)) {
                try {
                    // Previous colours are normalised and kept only if the result is '#RRGGBB'.
                    String normalized = normalizeColor(dataConfig.getString("team-mode.previous-colors." + key));
                    if (isValidColor(normalized)) {
                        preTeamColors.put(UUID.fromString(key), normalized);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Builds statusEntries from status.statuses in config order and lower-cases each id; without
     * that section, three built-in statuses are used. An id 'AFK' with no text-key or color gets
     * the key 'status.afk' and the colour '#FFFFFF'.
     */
    private void loadStatusEntries() {
        statusEntries.clear();
        ConfigurationSection section = getConfig().getConfigurationSection("status.statuses");
        if (section == null) {
            statusEntries.put("afk", new StatusEntry("status.afk", "#FF5555"));
            statusEntries.put("working", new StatusEntry("status.working", "#55FFFF"));
            statusEntries.put("streaming", new StatusEntry("status.streaming", "#55FF55"));
            return;
        }
        for (String id : section.getKeys(false)) {
            String key = getConfig().getString("status.statuses." + id + ".text-key", "status." + id.toLowerCase(Locale.ROOT));
            String color = getConfig().getString("status.statuses." + id + ".color", "#FFFFFF");
            // The colour is normalised but not validated here; buildStatusText and
            // buildStatusButton use white when it is not a valid hex.
            statusEntries.put(id.toLowerCase(Locale.ROOT), new StatusEntry(key, normalizeColor(color)));
        }
    }

    /**
     * Resolves the locale for every message sent to this player from their stored override and the
     * language settings; LangManager applies the rules.
     */
    private String locale(Player player) {
        return lang.effectiveLocale(player, languageOverrides.get(player.getUniqueId()), forceLanguage, defaultLocale, syncClientLocale);
    }

    /**
     * Translates a key into the player's resolved locale; the overload below also passes
     * placeholder values such as color or player.
     */
    private String tr(Player player, String key) {
        return lang.tr(locale(player), key);
    }

    private String tr(Player player, String key, Map<String, String> placeholders) {
        return lang.tr(locale(player), key, placeholders);
    }

    /**
     * A joining player gets a colour if none is stored and a default symbol setting, and then
     * their tab name and waypoint colour are applied.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        ensureColorExists(event.getPlayer());
        ensureSymbolSetting(event.getPlayer());
        applyColor(event.getPlayer());
    }

    /**
     * Assigns a colour only when none is stored. With random colours on, a shuffled palette colour
     * is picked; if duplicates are not allowed, it is replaced by the first palette colour in
     * declaration order that nobody holds, so the shuffled pick is only kept once every palette
     * colour is taken. Otherwise the white alias hex is used. The result is saved at once.
     */
    private void ensureColorExists(Player player) {
        if (playerColors.containsKey(player.getUniqueId())) {
            return;
        }
        String color;
        if (randomColorOnFirstJoin) {
            List<WoolPalette> pool = new ArrayList<>(Arrays.asList(WoolPalette.values()));
            Collections.shuffle(pool);
            color = normalizeColor(pool.get(0).key());
            if (!allowDuplicateColors) {
                color = findFirstUnusedColor().orElse(color);
            }
        } else {
            color = normalizeColor("white");
        }
        playerColors.put(player.getUniqueId(), color);
        saveData();
    }

    private void ensureSymbolSetting(Player player) {
        // putIfAbsent keeps an existing choice; only a player with no entry gets the default of
        // shown.
        symbolVisibility.putIfAbsent(player.getUniqueId(), true);
    }

    /**
     * Compares each palette colour with every stored colour, online or offline, after normalising
     * both, so an alias name and its hex count as the same colour; returns empty when every
     * palette colour is in use.
     */
    private Optional<String> findFirstUnusedColor() {
        Set<String> used = playerColors.values().stream().filter(Objects::nonNull).map(this::normalizeColor).collect(Collectors.toSet());
        for (WoolPalette palette : WoolPalette.values()) {
            String normalized = normalizeColor(palette.key());
            if (!used.contains(normalized)) {
                return Optional.of(normalized);
            }
        }
        return Optional.empty();
    }

    /**
     * Each section is first set to null and then rewritten from its map, so removed colours or
     * cleared statuses disappear from the file. A failed write is only logged; the maps keep the
     * new state, and the next save writes it again.
     */
    private void saveData() {
        dataConfig.set("players", null);
        dataConfig.set("langs", null);
        dataConfig.set("symbol-visible", null);
        dataConfig.set("statuses", null);
        dataConfig.set("team-mode.enabled", teamModeEnabled);
        dataConfig.set("team-mode.previous-colors", null);
        for (Map.Entry<UUID, String> entry : playerColors.entrySet()) {
            dataConfig.set("players." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<UUID, String> entry : languageOverrides.entrySet()) {
            dataConfig.set("langs." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<UUID, Boolean> entry : symbolVisibility.entrySet()) {
            dataConfig.set("symbol-visible." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<UUID, String> entry : playerStatuses.entrySet()) {
            dataConfig.set("statuses." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<UUID, String> entry : preTeamColors.entrySet()) {
            dataConfig.set("team-mode.previous-colors." + entry.getKey(), entry.getValue());
        }
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            getLogger().warning("Failed to save players.yml: " + e.getMessage());
        }
    }

    /**
     * Trims and lower-cases the input, turns six hex digits with or without '#' into upper-case
     * '#RRGGBB', and maps alias names to their hex. Anything else comes back trimmed and
     * lower-cased, which isValidColor rejects. For example ' ff8800 ' gives '#FF8800', and
     * 'Light_Blue' gives the light_blue alias hex. Null stays null.
     */
    private String normalizeColor(String input) {
        if (input == null) {
            return null;
        }
        input = input.trim().toLowerCase(Locale.ROOT);
        if (HEX_PATTERN.matcher(input).matches()) {
            if (!input.startsWith("#")) {
                input = "#" + input;
            }
            return input.toUpperCase(Locale.ROOT);
        }
        if (COLOR_ALIASES.containsKey(input)) {
            return COLOR_ALIASES.get(input).toUpperCase(Locale.ROOT);
        }
        return input;
    }

    /**
     * Checks the leading '#' and six hex digits.
     */
    private boolean isHex(String value) {
        return value != null && value.startsWith("#") && HEX_PATTERN.matcher(value).matches();
    }

    /**
     * The null check matters because normalizeColor returns null for null input; only '#RRGGBB'
     * strings pass.
     */
    private boolean isValidColor(String normalized) {
        return normalized != null && isHex(normalized);
    }

    private boolean isSymbolVisible(Player player) {
        return symbolVisibility.getOrDefault(player.getUniqueId(), true);
    }

    /**
     * Page buttons are shown and acted on only in ADVANCED mode with team mode off.
     */
    private boolean isAdvancedGuiEnabled() {
        return "ADVANCED".equalsIgnoreCase(guiMode) && !teamModeEnabled;
    }

    /**
     * Any one of the config flag, the locatorcolor.team permission or operator status is enough.
     */
    private boolean canUseTeamCommand(Player player) {
        return allowNonOpTeamCommands || player.hasPermission("locatorcolor.team") || player.isOp();
    }

    /**
     * Tries the exact name first, then Bukkit's looser name lookup; a null or blank name returns
     * null without calling Bukkit.
     */
    private Player findOnlinePlayer(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        Player exact = Bukkit.getPlayerExact(name);
        return exact != null ? exact : Bukkit.getPlayer(name);
    }

    /**
     * Resolves the player a GUI is editing; if no UUID was stored or that player is no longer
     * online, the clicking player is used.
     */
    private Player targetFromHolder(UUID uuid, Player fallback) {
        if (uuid == null) {
            return fallback;
        }
        Player target = Bukkit.getPlayer(uuid);
        return target != null ? target : fallback;
    }

    /**
     * Compares by UUID rather than by object, and gives false when either side is null.
     */
    private boolean isSelf(Player a, Player b) {
        return a != null && b != null && a.getUniqueId().equals(b.getUniqueId());
    }

    /**
     * In team mode, or when duplicates are allowed, every colour is available. Otherwise the
     * colour is refused if any other player, online or offline, holds the same normalised colour;
     * the target's own entry is skipped.
     */
    private boolean isColorAvailableFor(Player player, String normalized) {
        if (teamModeEnabled || allowDuplicateColors) {
            return true;
        }
        for (Map.Entry<UUID, String> entry : playerColors.entrySet()) {
            if (entry.getKey().equals(player.getUniqueId())) {
                continue;
            }
            String other = normalizeColor(entry.getValue());
            if (normalized.equals(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes the stored colour to the waypoint and to the tab list; nothing happens when the
     * stored value is not '#RRGGBB'.
     */
    private void applyColor(Player player) {
        String color = playerColors.get(player.getUniqueId());
        if (!isValidColor(color)) {
            return;
        }

        try {
            // The waypoint command takes the hex without '#', so '#FF5555' is sent as 'FF5555'. It
            // runs as the console, and an exception is logged instead of stopping the tab-list
            // update.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "waypoint modify " + player.getName() + " color hex " + color.substring(1));
        } catch (Exception ex) {
            getLogger().warning("Waypoint failed for " + color + " on " + player.getName() + ": " + ex.getMessage());
        }

        // Builds the tab name. In SYMBOL mode with the symbol visible, colour '#FF5555' and symbol
        // '■' give a coloured '■ ' followed by the name after a reset; in NAME mode only the name
        // is coloured; BOTH does both.
        String baseName = player.getName();
        net.md_5.bungee.api.ChatColor hex = net.md_5.bungee.api.ChatColor.of(color);
        StringBuilder name = new StringBuilder();
        if (isSymbolVisible(player) && ("SYMBOL".equalsIgnoreCase(tabMode) || "BOTH".equalsIgnoreCase(tabMode))) {
            name.append(hex).append(symbol).append(" ");
        }
        if ("NAME".equalsIgnoreCase(tabMode) || "BOTH".equalsIgnoreCase(tabMode)) {
            name.append(hex).append(baseName);
        } else {
            // The reset stops the symbol's colour from carrying over into the name.
            name.append(ChatColor.RESET).append(baseName);
        }
        // A non-blank status tag goes in front of everything for PREFIX and after a space for any
        // other mode except OFF.
        String status = buildStatusText(player);
        if (!status.isBlank()) {
            if ("PREFIX".equalsIgnoreCase(statusDisplayMode)) {
                name.insert(0, status + " ");
            } else if (!"OFF".equalsIgnoreCase(statusDisplayMode)) {
                name.append(" ").append(status);
            }
        }
        player.setPlayerListName(name.toString());
    }

    /**
     * Returns an empty string when statuses are disabled, the player has none, or the id no longer
     * exists in statusEntries. Otherwise it returns the translated text in brackets, coloured with
     * the status colour, or white if that colour is invalid.
     */
    private String buildStatusText(Player player) {
        if (!statusEnabled) {
            return "";
        }
        String id = playerStatuses.get(player.getUniqueId());
        if (id == null || id.isBlank()) {
            return "";
        }
        StatusEntry entry = statusEntries.get(id.toLowerCase(Locale.ROOT));
        if (entry == null) {
            return "";
        }
        String text = tr(player, entry.langKey());
        String color = isValidColor(entry.color()) ? entry.color() : "#FFFFFF";
        return net.md_5.bungee.api.ChatColor.of(color) + "[" + text + "]";
    }

    /**
     * Sets up and redraws every online player; used after team mode is turned off.
     */
    private void refreshAllPlayers() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            ensureColorExists(online);
            ensureSymbolSetting(online);
            applyColor(online);
        }
    }

    private void setPlayerColor(Player player, String raw) {
        setPlayerColor(player, player, raw);
    }

    /**
     * Colour change shared by commands and GUI clicks. The steps run in order: validate, snap to
     * the nearest team colour in team mode, reject a colour equal to the current one, reject a
     * duplicate, then store, save, update the scoreboard team and redraw. In team mode '#FF0000'
     * becomes '#AA0000' before the equality check. Messages use the actor's locale, or the default
     * locale for the console.
     */
    private void setPlayerColor(CommandSender actor, Player target, String raw) {
        String normalized = normalizeColor(raw);
        if (!isValidColor(normalized)) {
            actor.sendMessage(actor instanceof Player p ? tr(p, "messages.invalid") : lang.tr(defaultLocale, "messages.invalid"));
            return;
        }
        if (teamModeEnabled) {
            normalized = nearestTeamColor(normalized).hex();
        }
        String current = normalizeColor(playerColors.get(target.getUniqueId()));
        if (normalized.equals(current)) {
            actor.sendMessage(actor instanceof Player p ? tr(p, "messages.already_current") : lang.tr(defaultLocale, "messages.already_current"));
            return;
        }
        if (!isColorAvailableFor(target, normalized)) {
            actor.sendMessage(actor instanceof Player p ? tr(p, "messages.duplicate") : lang.tr(defaultLocale, "messages.duplicate"));
            return;
        }
        playerColors.put(target.getUniqueId(), normalized);
        saveData();
        applyTeamScoreboard(target, normalized);
        applyColor(target);
        // When someone else made the change, both the actor and the target are told.
        if (actor instanceof Player actorPlayer && isSelf(actorPlayer, target)) {
            actorPlayer.sendMessage(tr(actorPlayer, "messages.set", Map.of("color", normalized)));
        } else {
            String msg = actor instanceof Player p
                    ? tr(p, "messages.admin_set", Map.of("player", target.getName(), "color", normalized))
                    : lang.tr(defaultLocale, "messages.admin_set", Map.of("player", target.getName(), "color", normalized));
            actor.sendMessage(msg);
            target.sendMessage(tr(target, "messages.admin_color_set", Map.of("color", normalized)));
        }
    }

    private void resetPlayerColor(Player player) {
        resetPlayerColor(player, player);
    }

    /**
     * Removes the stored colour so that ensureColorExists picks a new one as it does for a first
     * join, then saves, moves the player to the matching scoreboard team if team mode is on, and
     * redraws.
     */
    private void resetPlayerColor(CommandSender actor, Player target) {
        playerColors.remove(target.getUniqueId());
        ensureColorExists(target);
        saveData();
        applyTeamScoreboard(target, playerColors.get(target.getUniqueId()));
        applyColor(target);
        if (actor instanceof Player actorPlayer && isSelf(actorPlayer, target)) {
            actorPlayer.sendMessage(tr(actorPlayer, "messages.reset"));
        } else {
            actor.sendMessage(actor instanceof Player p
                    ? tr(p, "messages.admin_reset", Map.of("player", target.getName()))
                    : lang.tr(defaultLocale, "messages.admin_reset", Map.of("player", target.getName())));
            target.sendMessage(tr(target, "messages.reset"));
        }
    }

    private void setSymbolVisible(Player player, boolean visible) {
        setSymbolVisible(player, player, visible);
    }

    /**
     * Stores the choice, saves and redraws; as with colour changes, only the actor is messaged for
     * their own change, and both players are messaged otherwise.
     */
    private void setSymbolVisible(CommandSender actor, Player target, boolean visible) {
        symbolVisibility.put(target.getUniqueId(), visible);
        saveData();
        applyColor(target);
        if (actor instanceof Player actorPlayer && isSelf(actorPlayer, target)) {
            actorPlayer.sendMessage(tr(actorPlayer, visible ? "messages.symbol_shown" : "messages.symbol_hidden"));
        } else {
            actor.sendMessage(actor instanceof Player p
                    ? tr(p, visible ? "messages.admin_symbol_shown" : "messages.admin_symbol_hidden", Map.of("player", target.getName()))
                    : lang.tr(defaultLocale, visible ? "messages.admin_symbol_shown" : "messages.admin_symbol_hidden", Map.of("player", target.getName())));
            target.sendMessage(tr(target, visible ? "messages.symbol_shown" : "messages.symbol_hidden"));
        }
    }

    /**
     * The target must be online; after that, the normal setPlayerColor checks apply with the
     * sender as actor.
     */
    private void adminSetColor(CommandSender sender, String targetName, String rawColor) {
        Player target = findOnlinePlayer(targetName);
        if (target == null) {
            sender.sendMessage(sender instanceof Player p ? tr(p, "messages.player_not_found") : lang.tr(defaultLocale, "messages.player_not_found"));
            return;
        }
        setPlayerColor(sender, target, rawColor);
    }

    private void openMainGui(Player player) {
        openMainGui(player, player);
    }

    /**
     * Opens the main chooser for the viewer, while the holder records the target's UUID so that
     * clicks edit the target. The title and labels use the viewer's locale. The close button sits
     * at slot 40, or in the last slot of a smaller inventory; onInventoryClick uses the same
     * formula.
     */
    private void openMainGui(Player viewer, Player target) {
        Inventory inv = Bukkit.createInventory(new GuiHolders.MainHolder(target.getUniqueId()), rowsMain * 9, tr(viewer,"gui.main_title"));
        for (Map.Entry<Integer, WoolPalette> entry : mainBaseSlots.entrySet()) {
            inv.setItem(entry.getKey(), buildBaseColorItem(viewer, entry.getValue()));
        }
        if (isAdvancedGuiEnabled()) {
            for (Map.Entry<Integer, WoolPalette> entry : mainPageSlots.entrySet()) {
                inv.setItem(entry.getKey(), buildPageButton(viewer, entry.getValue()));
            }
        }
        addStatusButtons(target, inv, viewer);
        int slot = Math.min(inv.getSize() - 1, 40);
        inv.setItem(slot, button(Material.BARRIER, tr(viewer, "gui.close")));
        viewer.openInventory(inv);
    }

    /**
     * Places up to four status buttons in slots 36-39 in statusEntries order, and only when the
     * inventory has at least 45 slots; statusIdBySlot relies on the same order.
     */
    private void addStatusButtons(Player target, Inventory inv, Player viewer) {
        if (!statusEnabled || statusEntries.isEmpty() || inv.getSize() < 45) {
            return;
        }
        int slot = 36;
        for (String id : statusEntries.keySet()) {
            if (slot >= 40) {
                break;
            }
            inv.setItem(slot++, buildStatusButton(viewer, target, id));
        }
    }

    /**
     * A redstone torch marks the target's current status and a lever marks the others; the lore
     * says whether a click turns the status on or off. The name is coloured with the status
     * colour, or white if that colour is invalid.
     */
    private ItemStack buildStatusButton(Player viewer, Player target, String id) {
        StatusEntry entry = statusEntries.get(id);
        boolean selected = id.equalsIgnoreCase(playerStatuses.get(target.getUniqueId()));
        Material material = selected ? Material.REDSTONE_TORCH : Material.LEVER;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        String name = entry == null ? id : tr(viewer, entry.langKey());
        String color = entry != null && isValidColor(entry.color()) ? entry.color() : "#FFFFFF";
        meta.setDisplayName(net.md_5.bungee.api.ChatColor.of(color) + name);
        meta.setLore(List.of(
                selected ? tr(viewer, "gui.status_selected") : tr(viewer, "gui.status_unselected"),
                selected ? tr(viewer, "gui.status_click_off") : tr(viewer, "gui.status_click_on")
        ));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Uses the palette's wool block, with the display name coloured from the palette's base RGB.
     */
    private ItemStack buildBaseColorItem(Player player, WoolPalette palette) {
        ItemStack item = new ItemStack(namedWoolMaterial(palette));
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(net.md_5.bungee.api.ChatColor.of(hexFromInt(palette.baseRgb())) + palette.display());
        meta.setLore(List.of(tr(player, "gui.base_color_lore")));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Stained glass of the palette's colour; placed only in advanced mode.
     */
    private ItemStack buildPageButton(Player player, WoolPalette palette) {
        ItemStack item = new ItemStack(pageGlassMaterial(palette));
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(tr(player, "gui.open_palette", Map.of("name", palette.display())));
        meta.setLore(List.of(tr(player, "gui.page_lore")));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The switch has no default, so it must cover every WoolPalette constant; a new constant needs
     * a case here and in pageGlassMaterial.
     */
    private Material namedWoolMaterial(WoolPalette palette) {
        return switch (palette) {
            case WHITE -> Material.WHITE_WOOL;
            case ORANGE -> Material.ORANGE_WOOL;
            case MAGENTA -> Material.MAGENTA_WOOL;
            case LIGHT_BLUE -> Material.LIGHT_BLUE_WOOL;
            case YELLOW -> Material.YELLOW_WOOL;
            case LIME -> Material.LIME_WOOL;
            case PINK -> Material.PINK_WOOL;
            case GRAY -> Material.GRAY_WOOL;
            case LIGHT_GRAY -> Material.LIGHT_GRAY_WOOL;
            case CYAN -> Material.CYAN_WOOL;
            case PURPLE -> Material.PURPLE_WOOL;
            case BLUE -> Material.BLUE_WOOL;
            case BROWN -> Material.BROWN_WOOL;
            case GREEN -> Material.GREEN_WOOL;
            case RED -> Material.RED_WOOL;
            case BLACK -> Material.BLACK_WOOL;
        };
    }

    private Material pageGlassMaterial(WoolPalette palette) {
        return switch (palette) {
            case WHITE -> Material.WHITE_STAINED_GLASS;
            case ORANGE -> Material.ORANGE_STAINED_GLASS;
            case MAGENTA -> Material.MAGENTA_STAINED_GLASS;
            case LIGHT_BLUE -> Material.LIGHT_BLUE_STAINED_GLASS;
            case YELLOW -> Material.YELLOW_STAINED_GLASS;
            case LIME -> Material.LIME_STAINED_GLASS;
            case PINK -> Material.PINK_STAINED_GLASS;
            case GRAY -> Material.GRAY_STAINED_GLASS;
            case LIGHT_GRAY -> Material.LIGHT_GRAY_STAINED_GLASS;
            case CYAN -> Material.CYAN_STAINED_GLASS;
            case PURPLE -> Material.PURPLE_STAINED_GLASS;
            case BLUE -> Material.BLUE_STAINED_GLASS;
            case BROWN -> Material.BROWN_STAINED_GLASS;
            case GREEN -> Material.GREEN_STAINED_GLASS;
            case RED -> Material.RED_STAINED_GLASS;
            case BLACK -> Material.BLACK_STAINED_GLASS;
        };
    }

    /**
     * Plain named item used for the back, close and reset controls.
     */
    private ItemStack button(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    private void openHuePalette(Player player, WoolPalette palette) {
        openHuePalette(player, player, palette);
    }

    /**
     * Fills rows 0-4 (slots 0-44) with generated shades, one per row and column, and puts back,
     * close and reset at slots 45, 49 and 53. The click handler uses the same slot numbers, so
     * this layout needs six rows.
     */
    private void openHuePalette(Player viewer, Player target, WoolPalette palette) {
        Inventory inv = Bukkit.createInventory(new GuiHolders.PaletteHolder(palette, target.getUniqueId()), rowsPalette * 9, tr(viewer, "gui.page_title_prefix") + palette.display());
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                String hex = generatePaletteHex(palette, row, col);
                int slot = row * 9 + col;
                inv.setItem(slot, buildHexItem(viewer, hex));
            }
        }
        inv.setItem(45, button(Material.ARROW, tr(viewer, "gui.back")));
        inv.setItem(49, button(Material.BARRIER, tr(viewer, "gui.close")));
        inv.setItem(53, button(Material.MILK_BUCKET, tr(viewer, "gui.reset_color")));
        viewer.openInventory(inv);
    }

    /**
     * Leather horse armour can be dyed the exact hex colour. Its display name is the hex itself,
     * which extractHexFromItem reads back; if the meta is not leather armour meta, only the name
     * is set.
     */
    private ItemStack buildHexItem(Player player, String hex) {
        ItemStack item = new ItemStack(Material.LEATHER_HORSE_ARMOR);
        ItemMeta rawMeta = item.getItemMeta();
        if (rawMeta instanceof LeatherArmorMeta meta) {
            // Parses the hex without '#' in base 16, so '#D2D2D2' gives 0xD2D2D2.
            meta.setColor(Color.fromRGB(Integer.parseInt(hex.substring(1), 16)));
            meta.setDisplayName(net.md_5.bungee.api.ChatColor.of(hex) + hex);
            meta.setLore(List.of(tr(player, "gui.click_hex_lore")));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
            return item;
        }
        rawMeta.setDisplayName(net.md_5.bungee.api.ChatColor.of(hex) + hex);
        item.setItemMeta(rawMeta);
        return item;
    }

    /**
     * Maps a grid cell to a colour: moving right raises saturation or lowers brightness, and
     * moving down darkens. Each family clamps its values so that every cell stays a valid colour.
     */
    private String generatePaletteHex(WoolPalette palette, int row, int col) {
        if (palette == WoolPalette.WHITE) {
            // Row 0, col 0 gives 255 ('#FFFFFF'); row 4, col 8 gives 255-32-24=199, which is
            // raised to the floor of 210, giving '#D2D2D2'.
            int brightness = Math.max(210, 255 - row * 8 - col * 3);
            return String.format("#%02X%02X%02X", brightness, brightness, brightness);
        }

        if (palette.grayscale()) {
            // Palettes flagged grayscale start from a fixed level and drop 16 per row and 6 per
            // column, clamped to 0-255. For BLACK at row 4, col 8, 70-64-48 is negative and
            // becomes 0, giving '#000000'.
            int base = switch (palette) {
                case GRAY -> 150;
                case LIGHT_GRAY -> 220;
                case BLACK -> 70;
                default -> 180;
            };
            int brightness = Math.max(0, Math.min(255, base - row * 16 - col * 6));
            return String.format("#%02X%02X%02X", brightness, brightness, brightness);
        }

        if (palette == WoolPalette.ORANGE) {
            // Orange, brown and green use fixed hues with their own ramps. For orange at col 8,
            // row 4, saturation is 0.68+0.28=0.96 and brightness is 1.0-0.24=0.76, and getHSBColor
            // converts that to RGB.
            float hue = 30f / 360f;
            float saturation = Math.min(1.0f, 0.68f + col * 0.035f);
            float value = Math.max(0.68f, 1.0f - row * 0.06f);
            java.awt.Color awt = java.awt.Color.getHSBColor(hue, saturation, value);
            return String.format("#%02X%02X%02X", awt.getRed(), awt.getGreen(), awt.getBlue());
        }

        if (palette == WoolPalette.BROWN) {
            float hue = 24f / 360f;
            float saturation = Math.min(1.0f, 0.52f + col * 0.05f);
            float value = Math.max(0.34f, 0.72f - row * 0.08f);
            java.awt.Color awt = java.awt.Color.getHSBColor(hue, saturation, value);
            return String.format("#%02X%02X%02X", awt.getRed(), awt.getGreen(), awt.getBlue());
        }

        if (palette == WoolPalette.GREEN) {
            float hue = 135f / 360f;
            float saturation = Math.min(1.0f, 0.48f + col * 0.055f);
            float value = Math.max(0.34f, 0.78f - row * 0.08f);
            java.awt.Color awt = java.awt.Color.getHSBColor(hue, saturation, value);
            return String.format("#%02X%02X%02X", awt.getRed(), awt.getGreen(), awt.getBlue());
        }

        // The remaining palettes use their own hue in degrees, scaled to 0-1. With base saturation
        // 0.42 and brightness 1.0 at col 8, row 4, saturation is 0.42+0.52=0.94 and brightness is
        // 1.0-0.32=0.68. Over the five rows the GUI uses, brightness never reaches the 0.52 floor.
        float hue = palette.hue() / 360f;
        float saturationBase = switch (palette) {
            case MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK -> 0.42f;
            case CYAN, RED -> 0.46f;
            case PURPLE, BLUE -> 0.40f;
            default -> 0.40f;
        };
        float valueBase = switch (palette) {
            case MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, CYAN, RED -> 1.0f;
            case PURPLE, BLUE -> 0.96f;
            default -> 0.98f;
        };
        float saturation = Math.min(1.0f, saturationBase + col * 0.065f);
        float value = Math.max(0.52f, valueBase - row * 0.08f);
        java.awt.Color awt = java.awt.Color.getHSBColor(hue, saturation, value);
        return String.format("#%02X%02X%02X", awt.getRed(), awt.getGreen(), awt.getBlue());
    }

    /**
     * Acts only while one of this plugin's GUIs is the top inventory, recognised by its holder
     * type. Every click in such a view is cancelled first, including clicks in the player's own
     * inventory, so no item can be taken or moved; clicks on empty slots are then ignored.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof GuiHolders.MainHolder) && !(holder instanceof GuiHolders.PaletteHolder) && !(holder instanceof GuiHolders.PlayersHolder)) {
            return;
        }
        event.setCancelled(true);
        if (event.getCurrentItem() == null || event.getCurrentItem().getType().isAir()) {
            return;
        }
        // Raw slots number the top inventory from 0, so GUI slot numbers compare directly, and
        // clicks in the player's inventory get higher numbers.
        int slot = event.getRawSlot();

        if (holder instanceof GuiHolders.MainHolder mainHolder) {
            Player target = targetFromHolder(mainHolder.targetUuid(), player);
            // In team mode the palette key goes straight to setPlayerColor, which snaps it to a
            // team colour; otherwise the palette's shade grid opens.
            if (mainBaseSlots.containsKey(slot)) {
                WoolPalette selectedPalette = mainBaseSlots.get(slot);
                if (teamModeEnabled) {
                    setPlayerColor(player, target, selectedPalette.key());
                    player.closeInventory();
                } else {
                    openHuePalette(player, target, selectedPalette);
                }
                return;
            }
            // Checked again at click time, so switching team mode on disables page buttons even in
            // GUIs that are already open.
            if (isAdvancedGuiEnabled() && mainPageSlots.containsKey(slot)) {
                openHuePalette(player, target, mainPageSlots.get(slot));
                return;
            }
            // Toggles the target's status and reopens the main GUI so the torch and lever icons
            // show the change.
            if (slot >= 36 && slot <= 39) {
                String statusId = statusIdBySlot(slot);
                if (statusId != null) {
                    toggleStatus(player, target, statusId);
                    openMainGui(player, target);
                    return;
                }
            }
            // Same close-slot formula as openMainGui.
            if (slot == Math.min(event.getView().getTopInventory().getSize() - 1, 40)) {
                player.closeInventory();
            }
        } else if (holder instanceof GuiHolders.PaletteHolder paletteHolder) {
            Player target = targetFromHolder(paletteHolder.targetUuid(), player);
            // Reads the hex from the clicked item's name instead of recomputing it from the slot.
            if (slot >= 0 && slot <= 44) {
                String hex = extractHexFromItem(event.getCurrentItem());
                if (hex != null) {
                    setPlayerColor(player, target, hex);
                    player.closeInventory();
                }
            } else if (slot == 45) {
                openMainGui(player, target);
            } else if (slot == 49) {
                player.closeInventory();
            } else if (slot == 53) {
                // Reset picks a fresh colour in the same way as a first join.
                resetPlayerColor(player, target);
                player.closeInventory();
            }
        }
    }

    /**
     * Maps slots 36-39 to the first four status ids in statusEntries order; returns null outside
     * that range or past the last status, so with two statuses, slot 38 gives null.
     */
    private String statusIdBySlot(int slot) {
        if (slot < 36 || slot > 39) {
            return null;
        }
        int index = slot - 36;
        List<String> ids = new ArrayList<>(statusEntries.keySet());
        return index >= 0 && index < ids.size() ? ids.get(index) : null;
    }

    private void toggleStatus(Player player, String statusId) {
        toggleStatus(player, player, statusId);
    }

    /**
     * Clicking the current status, in any case, clears it; any other id goes to setStatus, which
     * checks that it exists.
     */
    private void toggleStatus(CommandSender actor, Player target, String statusId) {
        String current = playerStatuses.get(target.getUniqueId());
        if (statusId.equalsIgnoreCase(current)) {
            playerStatuses.remove(target.getUniqueId());
            saveData();
            applyColor(target);
            actor.sendMessage(actor instanceof Player p ? tr(p, "messages.status_clear") : lang.tr(defaultLocale, "messages.status_clear"));
            return;
        }
        setStatus(actor, target, statusId);
    }

    private void setStatus(Player player, String statusId) {
        setStatus(player, player, statusId);
    }

    /**
     * Ids are matched in lower case, and null becomes the empty id, which is rejected. The later
     * lookup cannot return null, because containsKey was checked first.
     */
    private void setStatus(CommandSender actor, Player target, String statusId) {
        String normalized = statusId == null ? "" : statusId.toLowerCase(Locale.ROOT);
        if (!statusEntries.containsKey(normalized)) {
            actor.sendMessage(actor instanceof Player p ? tr(p, "messages.status_invalid") : lang.tr(defaultLocale, "messages.status_invalid"));
            return;
        }
        playerStatuses.put(target.getUniqueId(), normalized);
        saveData();
        applyColor(target);
        StatusEntry entry = statusEntries.get(normalized);
        if (actor instanceof Player actorPlayer && isSelf(actorPlayer, target)) {
            actorPlayer.sendMessage(tr(actorPlayer, "messages.status_set", Map.of("status", tr(actorPlayer, entry.langKey()))));
        } else {
            // The console gets the status text translated into the default locale.
            actor.sendMessage(actor instanceof Player p
                    ? tr(p, "messages.admin_status_set", Map.of("player", target.getName(), "status", tr(p, entry.langKey())))
                    : lang.tr(defaultLocale, "messages.admin_status_set", Map.of("player", target.getName(), "status", lang.tr(defaultLocale, entry.langKey()))));
        }
    }

    private void clearStatus(Player player) {
        clearStatus(player, player);
    }

    /**
     * Removes any status, even when none was set, then saves and redraws.
     */
    private void clearStatus(CommandSender actor, Player target) {
        playerStatuses.remove(target.getUniqueId());
        saveData();
        applyColor(target);
        if (actor instanceof Player actorPlayer && isSelf(actorPlayer, target)) {
            actorPlayer.sendMessage(tr(actorPlayer, "messages.status_clear"));
        } else {
            actor.sendMessage(actor instanceof Player p
                    ? tr(p, "messages.admin_status_clear", Map.of("player", target.getName()))
                    : lang.tr(defaultLocale, "messages.admin_status_clear", Map.of("player", target.getName())));
        }
    }

    /**
     * Lists statuses in config order as id=text pairs joined by ', ', for example 'afk=<text>,
     * working=<text>'.
     */
    private String statusList(Player player) {
        return statusEntries.keySet().stream()
                .map(id -> id + "=" + tr(player, statusEntries.get(id).langKey()))
                .collect(Collectors.joining(", "));
    }

    /**
     * Reads back a hex made by buildHexItem: colour codes are stripped, the rest is trimmed and
     * matched against HEX_PATTERN, and the result is upper-cased with a '#'. Items with no name or
     * with other text give null, which the click handler ignores.
     */
    private String extractHexFromItem(ItemStack item) {
        if (item == null || item.getItemMeta() == null || !item.getItemMeta().hasDisplayName()) {
            return null;
        }
        String stripped = net.md_5.bungee.api.ChatColor.stripColor(item.getItemMeta().getDisplayName());
        if (stripped == null) {
            return null;
        }
        stripped = stripped.trim();
        if (HEX_PATTERN.matcher(stripped).matches()) {
            return stripped.startsWith("#") ? stripped.toUpperCase(Locale.ROOT) : "#" + stripped.toUpperCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Zero-pads to six digits, so 0x1234 gives '#001234'.
     */
    private String hexFromInt(int rgb) {
        return String.format("#%06X", rgb);
    }

    /**
     * Text key looked up with tr, and the normalised colour of the status.
     */
    private record StatusEntry(String langKey, String color) {
    }

    /**
     * Team colours paired with chat colours. Order matters: assignRandomTeams takes the first N
     * entries, and nearestTeamColor keeps the earlier entry on a tie. Each id also names the
     * scoreboard team 'talc_' + id.
     */
    private static final List<TeamColor> TEAM_COLORS = List.of(
            new TeamColor("red", "#FF5555", ChatColor.RED),
            new TeamColor("blue", "#5555FF", ChatColor.BLUE),
            new TeamColor("yellow", "#FFFF55", ChatColor.YELLOW),
            new TeamColor("green", "#55FF55", ChatColor.GREEN),
            new TeamColor("light_purple", "#FF55FF", ChatColor.LIGHT_PURPLE),
            new TeamColor("aqua", "#55FFFF", ChatColor.AQUA),
            new TeamColor("gold", "#FFAA00", ChatColor.GOLD),
            new TeamColor("dark_purple", "#AA00AA", ChatColor.DARK_PURPLE),
            new TeamColor("dark_red", "#AA0000", ChatColor.DARK_RED),
            new TeamColor("dark_blue", "#0000AA", ChatColor.DARK_BLUE),
            new TeamColor("dark_green", "#00AA00", ChatColor.DARK_GREEN),
            new TeamColor("dark_aqua", "#00AAAA", ChatColor.DARK_AQUA),
            new TeamColor("gray", "#AAAAAA", ChatColor.GRAY),
            new TeamColor("dark_gray", "#555555", ChatColor.DARK_GRAY),
            new TeamColor("white", "#FFFFFF", ChatColor.WHITE),
            new TeamColor("black", "#000000", ChatColor.BLACK)
    );

    private record TeamColor(String id, String hex, ChatColor chatColor) {
    }

    /**
     * Picks the team colour with the smallest squared RGB distance, and strict less-than keeps the
     * earlier entry on a tie. The input must be '#RRGGBB', and each caller validates it first. For
     * '#FF0000', red '#FF5555' is 14450 away but dark_red '#AA0000' only 7225, so dark_red wins.
     */
    private TeamColor nearestTeamColor(String hex) {
        int rgb = Integer.parseInt(hex.substring(1), 16);
        TeamColor best = TEAM_COLORS.get(0);
        int bestDistance = Integer.MAX_VALUE;
        for (TeamColor color : TEAM_COLORS) {
            int other = Integer.parseInt(color.hex().substring(1), 16);
            int d = distanceSquared(rgb, other);
            if (d < bestDistance) {
                best = color;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Splits each packed 0xRRGGBB int into channels and sums the squared differences; the largest
     * result, black to white, is 3*255*255=195075, well within int range.
     */
    private int distanceSquared(int a, int b) {
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int dr = ar - br;
        int dg = ag - bg;
        int db = ab - bb;
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Records colours only when nothing is recorded yet, so enabling team mode again or re-running
     * team set keeps the colours from before the first switch. Only online players with a valid
     * colour are recorded.
     */
    private void capturePreTeamColorsIfNeeded() {
        if (!preTeamColors.isEmpty()) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            String current = normalizeColor(playerColors.get(online.getUniqueId()));
            if (isValidColor(current)) {
                preTeamColors.put(online.getUniqueId(), current);
            }
        }
    }

    /**
     * Writes each remembered colour back over the team colour, then clears them all so the next
     * time team mode starts, colours are recorded again.
     */
    private void restorePreTeamColors() {
        for (Map.Entry<UUID, String> entry : preTeamColors.entrySet()) {
            if (isValidColor(entry.getValue())) {
                playerColors.put(entry.getKey(), entry.getValue());
            }
        }
        preTeamColors.clear();
    }

    /**
     * Snaps each online player's colour to the nearest team colour, puts them in the matching
     * scoreboard team and redraws them, skipping players without a valid colour; one save at the
     * end covers every change.
     */
    private void applyTeamModeToAll() {
        capturePreTeamColorsIfNeeded();
        for (Player online : Bukkit.getOnlinePlayers()) {
            String color = normalizeColor(playerColors.get(online.getUniqueId()));
            if (!isValidColor(color)) {
                continue;
            }
            TeamColor teamColor = nearestTeamColor(color);
            playerColors.put(online.getUniqueId(), teamColor.hex());
            applyTeamScoreboard(online, teamColor.hex());
            applyColor(online);
        }
        saveData();
    }

    /**
     * Deals the online players, in shuffled order, into teams using the first N team colours, with
     * sizes differing by at most one. For 7 players and 3 teams, the base size is 2 and the
     * remainder 1, giving sizes 3, 2 and 2, which are shuffled so any colour may get the larger
     * team. All talc_ teams are unregistered first. Returns the number of teams used.
     */
    private int assignRandomTeams(int count) {
        capturePreTeamColorsIfNeeded();
        // Clamped to between 1 and the number of team colours.
        int teams = Math.max(1, Math.min(count, TEAM_COLORS.size()));
        List<TeamColor> colors = new ArrayList<>(TEAM_COLORS.subList(0, teams));
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        Collections.shuffle(players);
        int playerCount = players.size();
        int baseSize = teams == 0 ? 0 : playerCount / teams;
        int remainder = teams == 0 ? 0 : playerCount % teams;
        List<Integer> teamSizes = new ArrayList<>();
        for (int i = 0; i < teams; i++) {
            teamSizes.add(baseSize + (i < remainder ? 1 : 0));
        }
        Collections.shuffle(teamSizes);
        clearAllTalcTeams();
        int playerIndex = 0;
        for (int teamIndex = 0; teamIndex < teams; teamIndex++) {
            TeamColor color = colors.get(teamIndex);
            int size = teamSizes.get(teamIndex);
            for (int i = 0; i < size && playerIndex < players.size(); i++) {
                Player player = players.get(playerIndex++);
                playerColors.put(player.getUniqueId(), color.hex());
                applyTeamScoreboard(player, color.hex());
                applyColor(player);
            }
        }
        saveData();
        return teams;
    }

    /**
     * Moves the player into the talc_ team of the nearest team colour, creating that team on first
     * use; it does nothing outside team mode or for an invalid hex. Only membership of a talc_
     * team is removed explicitly before the entry, the player's name, is added.
     */
    private void applyTeamScoreboard(Player player, String hex) {
        if (!teamModeEnabled || !isValidColor(hex)) {
            return;
        }
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        String entry = player.getName();
        Team current = scoreboard.getEntryTeam(entry);
        if (current != null && current.getName().startsWith("talc_")) {
            current.removeEntry(entry);
        }
        TeamColor color = nearestTeamColor(hex);
        String teamName = "talc_" + color.id();
        Team team = scoreboard.getTeam(teamName);
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName);
        }
        try {
            // Any error from setColor is swallowed, so the player is still added to the team.
            team.setColor(color.chatColor());
        } catch (Throwable ignored) {
        }
        team.addEntry(entry);
    }

    /**
     * Unregisters every scoreboard team whose name starts with talc_, walking a copy of the team
     * list; a team that is already unregistered is skipped.
     */
    private void clearAllTalcTeams() {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Team team : new ArrayList<>(scoreboard.getTeams())) {
            if (team.getName().startsWith("talc_")) {
                try {
                    team.unregister();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    /**
     * Only players can run these subcommands, and the console gets the player-only message in
     * en_us. Every branch returns true, so Bukkit never prints the plugin.yml usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.tr("en_us", "messages.player_only"));
            return true;
        }
        if (args.length == 0) {
            player.sendMessage(tr(player, "messages.usage_main"));
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            // With a player name, the caller needs locatorcolor.admin and edits that player
            // through the GUI; without a name, the caller edits their own colour.
            case "gui" -> {
                if (args.length >= 2) {
                    if (!player.hasPermission("locatorcolor.admin")) {
                        player.sendMessage(tr(player, "messages.no_permission"));
                        return true;
                    }
                    Player target = findOnlinePlayer(args[1]);
                    if (target == null) {
                        player.sendMessage(tr(player, "messages.player_not_found"));
                        return true;
                    }
                    openMainGui(player, target);
                } else {
                    openMainGui(player);
                }
                return true;
            }
            // Changes the caller's own colour; validation and the duplicate check happen in
            // setPlayerColor.
            case "set" -> {
                if (args.length < 2) {
                    player.sendMessage(tr(player, "messages.usage_set"));
                    return true;
                }
                setPlayerColor(player, args[1]);
                return true;
            }
            case "reset" -> {
                resetPlayerColor(player);
                return true;
            }
            // Two forms: symbol <mode> for the caller, or symbol <player> <mode> with
            // locatorcolor.admin. show, on or shaw shows the symbol, hide or off hides it, and any
            // other word prints usage.
            case "symbol" -> {
                if (args.length < 2) {
                    player.sendMessage(tr(player, "messages.usage_symbol"));
                    return true;
                }
                Player target = player;
                String mode;
                if (args.length >= 3) {
                    if (!player.hasPermission("locatorcolor.admin")) {
                        player.sendMessage(tr(player, "messages.no_permission"));
                        return true;
                    }
                    target = findOnlinePlayer(args[1]);
                    if (target == null) {
                        player.sendMessage(tr(player, "messages.player_not_found"));
                        return true;
                    }
                    mode = args[2].toLowerCase(Locale.ROOT);
                } else {
                    mode = args[1].toLowerCase(Locale.ROOT);
                }

                if (mode.equals("show") || mode.equals("on") || mode.equals("shaw")) {
                    setSymbolVisible(player, target, true);
                } else if (mode.equals("hide") || mode.equals("off")) {
                    setSymbolVisible(player, target, false);
                } else {
                    player.sendMessage(tr(player, "messages.usage_symbol"));
                }
                return true;
            }
            // clear or off removes the status, list shows the ids, and any other word is tried as
            // a status id.
            case "status" -> {
                if (args.length < 2) {
                    player.sendMessage(tr(player, "messages.usage_status"));
                    return true;
                }
                String action = args[1].toLowerCase(Locale.ROOT);
                if (action.equals("clear") || action.equals("off")) {
                    clearStatus(player);
                    return true;
                }
                if (action.equals("list")) {
                    player.sendMessage(tr(player, "messages.status_list", Map.of("statuses", statusList(player))));
                    return true;
                }
                setStatus(player, action);
                return true;
            }
            // Requires canUseTeamCommand. Enabling saves the flag, then snaps all online players;
            // disabling removes the talc_ teams, restores remembered colours, saves and redraws
            // everyone. set N turns team mode on and deals players into N random teams.
            case "team" -> {
                if (args.length < 2) {
                    player.sendMessage(tr(player, "messages.usage_team"));
                    return true;
                }
                if (!canUseTeamCommand(player)) {
                    player.sendMessage(tr(player, "messages.no_permission"));
                    return true;
                }
                String value = args[1].toLowerCase(Locale.ROOT);
                if (value.equals("true") || value.equals("on") || value.equals("enable")) {
                    teamModeEnabled = true;
                    saveData();
                    applyTeamModeToAll();
                    player.sendMessage(tr(player, "messages.team_enabled"));
                    return true;
                }
                if (value.equals("false") || value.equals("off") || value.equals("disable")) {
                    teamModeEnabled = false;
                    clearAllTalcTeams();
                    restorePreTeamColors();
                    saveData();
                    refreshAllPlayers();
                    player.sendMessage(tr(player, "messages.team_disabled"));
                    return true;
                }
                if (value.equals("set") && args.length >= 3) {
                    try {
                        // The count is clamped to 1-16, so 0 or -3 gives 1 and 40 gives 16.
                        // Non-numbers, including values beyond int range, throw
                        // NumberFormatException and show usage.
                        int count = Math.max(1, Math.min(TEAM_COLORS.size(), Integer.parseInt(args[2])));
                        teamModeEnabled = true;
                        int actual = assignRandomTeams(count);
                        saveData();
                        player.sendMessage(tr(player, "messages.team_set", Map.of("teams", String.valueOf(actual))));
                    } catch (NumberFormatException ex) {
                        player.sendMessage(tr(player, "messages.usage_team"));
                    }
                    return true;
                }
                player.sendMessage(tr(player, "messages.usage_team"));
                return true;
            }
            // Only 'admin set <player> <colour>' is handled, and the player must be online.
            case "admin" -> {
                if (!player.hasPermission("locatorcolor.admin")) {
                    player.sendMessage(tr(player, "messages.no_permission"));
                    return true;
                }
                if (args.length >= 4 && args[1].equalsIgnoreCase("set")) {
                    adminSetColor(player, args[2], args[3]);
                    return true;
                }
                player.sendMessage(tr(player, "messages.usage_admin"));
                return true;
            }
            // Reloads config and data, then sets up and redraws everyone online, as onEnable does.
            case "reload" -> {
                if (!player.hasPermission("locatorcolor.reload")) {
                    player.sendMessage(tr(player, "messages.no_permission"));
                    return true;
                }
                loadInternal();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    ensureColorExists(online);
                    ensureSymbolSetting(online);
                    applyColor(online);
                }
                player.sendMessage(tr(player, "messages.reloaded"));
                return true;
            }
            default -> {
                player.sendMessage(tr(player, "messages.usage_main"));
                return true;
            }
        }
    }

    /**
     * Each suggestion list is filtered by a case-insensitive prefix of the word being typed.
     * Player names after gui and symbol are offered only to senders with locatorcolor.admin.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return List.of("gui", "set", "reset", "symbol", "status", "team", "admin", "reload").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        // Offers the alias names plus three sample hex values. Each sample is lower-cased for
        // matching, so typing '#ff' still offers '#FF0000' and '#FF7F00'.
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            List<String> samples = new ArrayList<>(COLOR_ALIASES.keySet());
            samples.add("#FF0000");
            samples.add("#FF7F00");
            samples.add("#00FFAA");
            String token = args[1].toLowerCase(Locale.ROOT);
            return samples.stream().distinct().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(token)).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("gui")) {
            if (!(sender instanceof Player p && p.hasPermission("locatorcolor.admin"))) {
                return Collections.emptyList();
            }
            String token = args[1].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(token)).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("symbol")) {
            List<String> values = new ArrayList<>(List.of("show", "hide"));
            if (sender instanceof Player p && p.hasPermission("locatorcolor.admin")) {
                values.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
            }
            String token = args[1].toLowerCase(Locale.ROOT);
            return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(token)).collect(Collectors.toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("symbol")) {
            if (!(sender instanceof Player p && p.hasPermission("locatorcolor.admin"))) {
                return Collections.emptyList();
            }
            return List.of("show", "hide").stream().filter(v -> v.startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("status")) {
            List<String> values = new ArrayList<>(statusEntries.keySet());
            values.add("clear");
            values.add("list");
            return values.stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("team")) {
            return List.of("true", "false", "set").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        // These are only suggestions; onCommand accepts any number and clamps it.
        if (args.length == 3 && args[0].equalsIgnoreCase("team") && args[1].equalsIgnoreCase("set")) {
            return List.of("2", "3", "4", "5", "8", "16").stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return List.of("set").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("admin")) {
            String token = args[2].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(token)).collect(Collectors.toList());
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("set")) {
            List<String> samples = new ArrayList<>(COLOR_ALIASES.keySet());
            samples.add("#FF0000");
            samples.add("#FF7F00");
            samples.add("#00FFAA");
            String token = args[3].toLowerCase(Locale.ROOT);
            return samples.stream().distinct().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(token)).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    static {
        // Alias names mapped to '#RRGGBB' strings. normalizeColor uses them to resolve command
        // input, and their keys feed the colour suggestions in tab completion.
        COLOR_ALIASES.put("white", "#F9FFFE");
        COLOR_ALIASES.put("orange", "#F9801D");
        COLOR_ALIASES.put("magenta", "#C74EBD");
        COLOR_ALIASES.put("light_blue", "#3AB3DA");
        COLOR_ALIASES.put("yellow", "#FED83D");
        COLOR_ALIASES.put("lime", "#80C71F");
        COLOR_ALIASES.put("pink", "#F38BAA");
        COLOR_ALIASES.put("gray", "#474F52");
        COLOR_ALIASES.put("light_gray", "#9D9D97");
        COLOR_ALIASES.put("cyan", "#169C9C");
        COLOR_ALIASES.put("purple", "#8932B8");
        COLOR_ALIASES.put("blue", "#3C44AA");
        COLOR_ALIASES.put("brown", "#835432");
        COLOR_ALIASES.put("green", "#5E7C16");
        COLOR_ALIASES.put("red", "#B02E26");
        COLOR_ALIASES.put("black", "#1D1D21");
        COLOR_ALIASES.put("dark_blue", "#0000AA");
        COLOR_ALIASES.put("dark_green", "#00AA00");
        COLOR_ALIASES.put("dark_aqua", "#00AAAA");
        COLOR_ALIASES.put("dark_red", "#AA0000");
        COLOR_ALIASES.put("dark_purple", "#AA00AA");
        COLOR_ALIASES.put("gold", "#FFAA00");
        COLOR_ALIASES.put("aqua", "#55FFFF");
        COLOR_ALIASES.put("light_purple", "#FF55FF");
        COLOR_ALIASES.put("dark_gray", "#555555");
    }
}
