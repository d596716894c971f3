package com.example.imagetopainting;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.bukkit.map.MapPalette;

/**
 * Reduces an image to the server's map palette, so MapCanvas.drawImage shows it unchanged.
 */
public final class DitherRenderer {
    /**
     * How far the 8x8 ordered threshold moves each channel, from -16 to +16.
     */
    private static final double BAYER_SPREAD = 32.0;

    public enum Dither { NONE, FS, BAYER8 }

    private DitherRenderer() {
    }

    /**
     * Same size as the input. Pixels under half alpha become transparent and take no error; every
     * other pixel becomes an opaque palette colour.
     */
    public static BufferedImage toMapTile(BufferedImage source, Dither dither) {
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Floyd-Steinberg error carried to later pixels, three channels per pixel.
        double[] error = new double[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = source.getRGB(x, y);
                if ((argb >>> 24) < 128) {
                    out.setRGB(x, y, 0);
                    continue;
                }
                int index = (y * width + x) * 3;
                double threshold = dither == Dither.BAYER8 ? (bayer(x, y) + 0.5) / 64.0 - 0.5 : 0.0;
                double[] wanted = new double[3];
                for (int channel = 0; channel < 3; channel++) {
                    wanted[channel] = ((argb >> (16 - 8 * channel)) & 0xFF) + error[index + channel]
                            + threshold * BAYER_SPREAD;
                }
                Color match = MapPalette.getColor(MapPalette.matchColor(
                        new Color(clamp(wanted[0]), clamp(wanted[1]), clamp(wanted[2]))));
                out.setRGB(x, y, match.getRGB() | 0xFF000000);
                if (dither == Dither.FS) {
                    int[] got = {match.getRed(), match.getGreen(), match.getBlue()};
                    for (int channel = 0; channel < 3; channel++) {
                        double rest = wanted[channel] - got[channel];
                        spread(error, width, height, x + 1, y, channel, rest * 7 / 16);
                        spread(error, width, height, x - 1, y + 1, channel, rest * 3 / 16);
                        spread(error, width, height, x, y + 1, channel, rest * 5 / 16);
                        spread(error, width, height, x + 1, y + 1, channel, rest / 16);
                    }
                }
            }
        }
        return out;
    }

    private static void spread(double[] error, int width, int height, int x, int y, int channel, double amount) {
        if (x >= 0 && x < width && y < height) {
            error[(y * width + x) * 3 + channel] += amount;
        }
    }

    /**
     * The 8x8 Bayer matrix value 0..63, from the bit-reversed interleave of x xor y and y.
     */
    private static int bayer(int x, int y) {
        int value = 0;
        for (int bit = 0; bit < 3; bit++) {
            value = (value << 2) | ((((x ^ y) >> bit) & 1) << 1) | ((y >> bit) & 1);
        }
        return value;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
