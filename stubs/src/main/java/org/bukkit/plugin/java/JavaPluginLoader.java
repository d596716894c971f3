// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Loads a plug-in jar (or class folder) through its plugin.yml, as the server does. */
public final class JavaPluginLoader {
    static final ThreadLocal<JavaPluginLoader.Loading> LOADING = new ThreadLocal<>();
    private final Server server;

    record Loading(Server server, PluginMeta meta, File dataFolder) {
    }

    private record Meta(String name, String version) implements PluginMeta {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    public JavaPluginLoader(Server instance) {
        this.server = instance;
    }

    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IllegalArgumentException(file + " has no plugin.yml");
        }
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(descriptionUrl.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        LOADING.set(new Loading(server, new Meta(name, description.getString("version")),
                new File(server.getPluginsFolder(), name)));
        try {
            // The plugin.yml is not checked, and any Plugin with a no-argument constructor loads,
            // where Bukkit rejects a missing name, version or main and requires the main class to
            // extend JavaPlugin.
            return (Plugin) Class.forName(description.getString("main"), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }
}
