/*
 * Mutable holder with public fields for one render's world position, face, mode, tile grid,
 * source, map ids and placement details.
 */
package com.example.imagetopainting.model;

import java.util.List;
import java.util.UUID;

public class RenderRecord {
    /**
     * RenderStore uses this as the map key, so a second record with the same id replaces the
     * first.
     */
    public UUID id;
    public String world;
    public int originX, originY, originZ;
    public String face;
    public String mode;
    public int tilesW, tilesH;
    public String source;
    public List<Integer> mapIds;
    public String placedBy;
    public long placedAt;
}
