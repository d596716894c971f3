// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.map;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A map palette in the game's form: base colours in four shades each, base 0 transparent. */
public final class MapPalette {
    /**
     * Colours match only against these base colours, 144 entries in all, fewer than Bukkit's
     * palette, so getColor throws here for higher indexes that Bukkit's table covers.
     */
    private static final int[] BASE = {
            0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
            0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
            0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
            0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5,
            0x4A80FF, 0x00D93A, 0x815631, 0x700200};
    private static final int[] SHADES = {180, 220, 255, 135};
    private static final Color[] COLORS = new Color[BASE.length * 4];
    private static final Map<Integer, Byte> MATCHES = new ConcurrentHashMap<>();

    static {
        for (int index = 0; index < COLORS.length; index++) {
            int base = BASE[index / 4];
            int shade = SHADES[index % 4];
            COLORS[index] = new Color(((base >> 16) & 0xFF) * shade / 255, ((base >> 8) & 0xFF) * shade / 255,
                    (base & 0xFF) * shade / 255, index < 4 ? 0 : 255);
        }
    }

    private MapPalette() {
    }

    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) {
            return 0;
        }
        return MATCHES.computeIfAbsent(color.getRGB() & 0xFFFFFF, rgb -> {
            int best = 4;
            double bestDistance = Double.MAX_VALUE;
            for (int index = 4; index < COLORS.length; index++) {
                double distance = distance(color, COLORS[index]);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = index;
                }
            }
            return (byte) best;
        });
    }

    public static Color getColor(byte index) {
        return COLORS[index & 0xFF];
    }

    private static double distance(Color a, Color b) {
        double meanRed = (a.getRed() + b.getRed()) / 2.0;
        double red = a.getRed() - b.getRed();
        double green = a.getGreen() - b.getGreen();
        double blue = a.getBlue() - b.getBlue();
        return (2 + meanRed / 256) * red * red + 4 * green * green + (2 + (255 - meanRed) / 256) * blue * blue;
    }
}
