// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    protected Command(String name) {
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
