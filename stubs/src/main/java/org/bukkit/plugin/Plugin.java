// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
