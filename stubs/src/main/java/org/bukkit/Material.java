// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    DIRT,
    GRASS_BLOCK,
    OAK_PLANKS,
    GLASS,
    SHORT_GRASS,
    FILLED_MAP;

    public boolean isSolid() {
        return this != AIR && this != SHORT_GRASS && this != FILLED_MAP;
    }
}
