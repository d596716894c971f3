// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

public interface Entity {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    BlockFace getFacing();

    boolean isDead();

    void remove();

    void setPersistent(boolean persistent);

    void setVelocity(Vector velocity);
}
