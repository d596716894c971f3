// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    Material getType();

    void setType(Material type);

    boolean isEmpty();

    boolean isPassable();

    Location getLocation();

    World getWorld();

    int getX();

    int getY();

    int getZ();
}
