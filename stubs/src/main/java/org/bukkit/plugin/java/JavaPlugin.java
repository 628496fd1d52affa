package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for Bukkit's plug-in base class: data folder plugins/&lt;name&gt;/, resources from the
 * plug-in's own class loader, config.yml and the commands of plugin.yml.
 */
public abstract class JavaPlugin {
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private YamlConfiguration config;

    /**
     * Called by the stand-in server before onEnable, as a server's plug-in loader does.
     */
    public final void initialize(String name, File dataFolder, ClassLoader classLoader) {
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {}

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    public InputStream getResource(String filename) { return classLoader.getResourceAsStream(filename); }

    /**
     * Copies a bundled resource into the data folder; an existing file is kept unless replace is
     * true.
     */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.warning("Could not save " + resourcePath + ": " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    /**
     * A command of this plug-in's plugin.yml, or null.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = Bukkit.getServer().getCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
