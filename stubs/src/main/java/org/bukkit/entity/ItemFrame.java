// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    ItemStack getItem();

    void setItem(ItemStack item);

    void setFixed(boolean fixed);

    boolean setFacingDirection(BlockFace face, boolean force);
}
