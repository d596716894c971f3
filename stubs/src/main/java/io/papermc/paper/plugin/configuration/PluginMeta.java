// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
