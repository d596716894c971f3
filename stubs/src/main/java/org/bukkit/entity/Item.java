// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setPickupDelay(int delay);

    void setOwner(UUID owner);

    void setCanMobPickup(boolean canMobPickup);
}
