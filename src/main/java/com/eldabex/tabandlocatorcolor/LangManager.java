/*
 * Loads per-locale YAML message files and translates keys with fallbacks. The constructor
 * normalizes the configured locale codes. ensureExternalLanguageFiles copies bundled files into
 * the data folder's lang directory, and load then reads each locale, preferring that external
 * copy. effectiveLocale picks a locale for a player, and tr looks keys up in it. load must run
 * before tr; until then the map is empty and every key comes back unchanged.
 */
package com.eldabex.tabandlocatorcolor;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LangManager {
    private final JavaPlugin plugin;
    /**
     * Keyed by normalized locale code and filled only by load; a locale with neither an external
     * file nor a bundled resource gets no entry.
     */
    private final Map<String, YamlConfiguration> languages = new HashMap<>();
    private final Set<String> supported;

    public LangManager(JavaPlugin plugin, List<String> supportedLocales) {
        this.plugin = plugin;
        // LinkedHashSet keeps the configured order and merges duplicates after normalizing, so
        // "en-US" and "en_us" become one entry; resolveSupported's prefix search relies on that
        // order.
        this.supported = new LinkedHashSet<>();
        for (String s : supportedLocales) supported.add(normalizeLocale(s));
    }

    public void ensureExternalLanguageFiles() {
        File dir = new File(plugin.getDataFolder(), "lang");
        if (!dir.exists()) dir.mkdirs();
        for (String code : supported) {
            File out = new File(dir, "messages_" + code + ".yml");
            // An existing file is never overwritten, so edited copies survive later calls.
            if (out.exists()) continue;
            String resourcePath = "lang/messages_" + code + ".yml";
            try (InputStream in = plugin.getResource(resourcePath)) {
                // A locale with no bundled resource is skipped without a warning.
                if (in == null) continue;
                Files.copy(in, out.toPath());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to export language file " + resourcePath + ": " + e.getMessage());
            }
        }
    }

    public void load() {
        languages.clear();
        File dir = new File(plugin.getDataFolder(), "lang");
        for (String code : supported) {
            File external = new File(dir, "messages_" + code + ".yml");
            // An external file takes precedence over the bundled resource, even if it is older or
            // incomplete.
            if (external.exists()) {
                languages.put(code, YamlConfiguration.loadConfiguration(external));
                continue;
            }
            String resourcePath = "lang/messages_" + code + ".yml";
            try (InputStream in = plugin.getResource(resourcePath)) {
                if (in == null) continue;
                languages.put(code, YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load language " + code + ": " + e.getMessage());
            }
        }
    }

    public String normalizeLocale(String locale) {
        // A null or blank locale maps to "en_us"; otherwise " EN-us " becomes "en_us".
        if (locale == null || locale.isBlank()) return "en_us";
        return locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    public String resolveSupported(String requested, String fallback) {
        String norm = normalizeLocale(requested);
        if (supported.contains(norm)) return norm;
        int idx = norm.indexOf('_');
        // idx > 0 requires a non-empty language part; for "de_at" with only "de_de" supported, the
        // first supported code starting with "de_" ("de_de") is returned.
        if (idx > 0) {
            String lang = norm.substring(0, idx);
            for (String s : supported) {
                if (s.startsWith(lang + "_")) return s;
            }
        }
        String fb = normalizeLocale(fallback);
        if (supported.contains(fb)) return fb;
        // "en_us" is returned even when it is not in the supported set.
        return "en_us";
    }

    public String effectiveLocale(Player player, String override, String forced, String fallback, boolean syncClientLocale) {
        // 1) A forced language wins over everything else.
        if (forced != null && !forced.equalsIgnoreCase("auto")) {
            return resolveSupported(forced, fallback);
        }

        // 2) Per-player override wins over client locale.
        if (override != null && !override.equalsIgnoreCase("auto")) {
            return resolveSupported(override, fallback);
        }

        // 3) Otherwise optionally sync to client locale.
        if (syncClientLocale) {
            // Any exception from reading the client locale is ignored and falls through to the
            // fallback step.
            try {
                return resolveSupported(player.getLocale(), fallback);
            } catch (Exception ignored) {}
        }
        // Final fallback: fallback language, then en_us.
        return resolveSupported(fallback, "en_us");
    }

    public String tr(String locale, String key) {
        // An unsupported locale is first resolved to a supported one; a missing key falls back to
        // en_us and then to the key itself.
        YamlConfiguration cfg = languages.get(resolveSupported(locale, "en_us"));
        if (cfg != null && cfg.contains(key)) return cfg.getString(key, key);
        YamlConfiguration en = languages.get("en_us");
        if (en != null && en.contains(key)) return en.getString(key, key);
        return key;
    }

    public String tr(String locale, String key, Map<String, String> placeholders) {
        String out = tr(locale, key);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Each entry replaces %name% tokens, so {"player": "Alex"} turns "Hi %player%" into
            // "Hi Alex"; entries are applied one by one in map iteration order.
            out = out.replace("%" + e.getKey() + "%", e.getValue());
        }
        return out;
    }

    /**
     * Returns a new list, so callers cannot change the supported set.
     */
    public List<String> supportedLocales() { return new ArrayList<>(supported); }
}
