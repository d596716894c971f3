/*
 * Checks toMapTile in every Dither mode on a 16x16 image of one colour between two palette shades,
 * with one nearly transparent corner pixel.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.map.MapPalette;
import org.junit.jupiter.api.Test;

class DitherRendererTest {
    /** A colour halfway between two neighbouring palette shades. */
    private static BufferedImage flat() {
        Color a = MapPalette.getColor((byte) 32);
        Color b = MapPalette.getColor((byte) 34);
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        int rgb = new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2).getRGB();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Alpha 0x40 is 64, under the 128 cutoff, so this pixel must come out fully
                // transparent.
                image.setRGB(x, y, x == 0 && y == 0 ? 0x40FFFFFF : rgb);
            }
        }
        return image;
    }

    @Test
    void everyDitherGivesPaletteColoursAndKeepsTransparency() {
        for (DitherRenderer.Dither dither : DitherRenderer.Dither.values()) {
            BufferedImage out = DitherRenderer.toMapTile(flat(), dither);
            assertEquals(16, out.getWidth());
            assertEquals(0, out.getRGB(0, 0) >>> 24, dither.name());
            Set<Integer> colours = new HashSet<>();
            // Starts at 1 to skip the transparent corner and walks the remaining 255 pixels row by
            // row.
            for (int index = 1; index < 256; index++) {
                int argb = out.getRGB(index % 16, index / 16);
                // A palette colour matched again maps to itself, so this proves that each output
                // pixel is already on the palette.
                assertEquals(argb, MapPalette.getColor(MapPalette.matchColor(new Color(argb, true))).getRGB(), dither.name());
                colours.add(argb);
            }
            // Without dithering every pixel rounds to the same shade; error diffusion and the
            // ordered threshold both have to mix more than one.
            assertTrue(dither == DitherRenderer.Dither.NONE ? colours.size() == 1 : colours.size() > 1, dither.name());
        }
    }
}
