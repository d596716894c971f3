// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    Location getEyeLocation();

    PlayerInventory getInventory();

    RayTraceResult rayTraceBlocks(double maxDistance);
}
