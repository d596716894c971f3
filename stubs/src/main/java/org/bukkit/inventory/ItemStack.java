// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * With no meta set, only FILLED_MAP gets one, made fresh on each call and never stored, where
     * Bukkit gives meta for any type but air.
     */
    public ItemMeta getItemMeta() {
        if (meta == null && type == Material.FILLED_MAP) {
            return new MapMeta() {
                private MapView view;

                @Override
                public MapView getMapView() {
                    return view;
                }

                @Override
                public void setMapView(MapView map) {
                    view = map;
                }
            };
        }
        return meta;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta;
        return true;
    }
}
