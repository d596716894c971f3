// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginMeta meta;
    private final File dataFolder;
    private final Logger logger;
    private FileConfiguration config;

    public JavaPlugin() {
        JavaPluginLoader.Loading loading = JavaPluginLoader.LOADING.get();
        if (loading == null) {
            throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
        }
        server = loading.server();
        meta = loading.meta();
        dataFolder = loading.dataFolder();
        // This is a plain named logger, not Bukkit's plug-in logger, which prefixes each message
        // with the plug-in's name.
        logger = Logger.getLogger(meta.getName());
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void reloadConfig() {
        // Only the data folder's file is read, where Bukkit also sets the jar's config.yml as
        // defaults.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
