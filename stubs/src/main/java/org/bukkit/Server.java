// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    PluginCommand getPluginCommand(String name);

    MapView getMap(int id);

    MapView createMap(World world);

    World getWorld(String name);

    List<World> getWorlds();

    Logger getLogger();

    File getPluginsFolder();
}
