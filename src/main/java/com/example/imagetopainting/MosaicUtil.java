/*
 * Static helpers for cutting an image into a grid of 128-pixel map tiles and for handling the
 * command arguments around that grid. parsePositiveInt and validateMosaicSize check sizes.
 * parseGiveRegion turns a give request into one-based Region corners, and chooseFitGrid picks grid
 * dimensions for a source image. extractTiles returns tiles in the row-major order that
 * rowMajorIndex computes, and calculateOverflow splits a map count between free slots and drops.
 */
package com.example.imagetopainting;

import com.example.imagetopainting.model.Region;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MosaicUtil {
    private MosaicUtil() {
    }

    /**
     * parse accepts only the two names, in any case, and storageName gives back the lowercase form
     * that parse reads.
     */
    public enum RenderMode {
        FIT,
        FILL;

        /**
         * Null or blank input yields the fallback; other text is trimmed and matched
         * case-insensitively, so " Fill " gives FILL, and anything else throws.
         */
        public static RenderMode parse(String value, RenderMode fallback) {
            if (value == null || value.isBlank()) {
                return fallback;
            }
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if ("fit".equals(normalized)) {
                return FIT;
            }
            if ("fill".equals(normalized)) {
                return FILL;
            }
            throw new IllegalArgumentException("Mode must be fit or fill.");
        }

        public String storageName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public record FitGrid(int width, int height) {
        public int tileCount() {
            return width * height;
        }
    }

    public record InventoryOverflow(int inInventory, int dropped) {
    }

    /**
     * Zero and negatives are rethrown as NumberFormatException so they share the catch with
     * non-numeric, null or out-of-range text, and each failure becomes one
     * IllegalArgumentException naming the label.
     */
    public static int parsePositiveInt(String value, String label) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed <= 0) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(label + " must be a positive whole number.");
        }
    }

    public static void validateMosaicSize(int width, int height, int maxWidth, int maxHeight, int maxTiles) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Width and height must be positive.");
        }
        if (width > maxWidth || height > maxHeight) {
            throw new IllegalArgumentException("Mosaic is too large. Max " + maxWidth + "x" + maxHeight + ".");
        }
        // Widened to long so the product cannot wrap around before it is compared with the tile
        // limit.
        if ((long) width * height > maxTiles) {
            throw new IllegalArgumentException("Mosaic has too many tiles. Max " + maxTiles + ".");
        }
    }

    public static Region fullRegion(int width, int height) {
        return new Region(1, 1, width, height);
    }

    public static List<String> giveSelectors() {
        return List.of("full", "row", "column");
    }

    /**
     * Reads from argStart: no selector or just "full" gives the whole grid, "row n" gives a
     * one-row strip, and "column n" or "col n" gives a one-column strip, all as one-based
     * inclusive corners. With width 4 and height 3, "row 2" yields Region(1, 2, 4, 2); wrong
     * argument counts and unknown selectors throw the usage message.
     */
    public static Region parseGiveRegion(String[] args, int argStart, int width, int height, String displayName) {
        String name = displayName == null || displayName.isBlank() ? "Render" : displayName;

        if (args.length == argStart || (args.length == argStart + 1 && "full".equalsIgnoreCase(args[argStart]))) {
            return fullRegion(width, height);
        }

        if (args.length <= argStart) {
            throw giveUsage();
        }

        String selector = args[argStart].toLowerCase(Locale.ROOT);
        if ("row".equals(selector)) {
            if (args.length != argStart + 2) {
                throw giveUsage();
            }
            // parsePositiveInt already enforces the lower bound of 1, so only the upper bound is
            // checked.
            int row = parsePositiveInt(args[argStart + 1], "Row");
            if (row > height) {
                throw new IllegalArgumentException(name + " is " + width + " columns wide and " + height
                        + " rows tall. Row must be between 1 and " + height + ".");
            }
            return new Region(1, row, width, row);
        }

        if ("column".equals(selector) || "col".equals(selector)) {
            if (args.length != argStart + 2) {
                throw giveUsage();
            }
            int column = parsePositiveInt(args[argStart + 1], "Column");
            if (column > width) {
                throw new IllegalArgumentException(name + " is " + width + " columns wide and " + height
                        + " rows tall. Column must be between 1 and " + width + ".");
            }
            return new Region(column, 1, column, height);
        }

        throw giveUsage();
    }

    /**
     * Scores every pair up to the maxima by the absolute log of its aspect ratio over the
     * source's, so twice too wide counts the same as twice too tall. For a 1920x1080 source with
     * maxima 4 and 4, 2x1 and 4x2 both miss by about 0.118 and 3x2 by about 0.170; the tie goes to
     * 4x2 for its eight tiles.
     */
    public static FitGrid chooseFitGrid(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Source image dimensions must be positive.");
        }
        // With the maxima passed as their own limits, this check rejects non-positive maxima.
        validateMosaicSize(maxWidth, maxHeight, maxWidth, maxHeight, maxWidth * maxHeight);

        double sourceRatio = (double) sourceWidth / sourceHeight;
        FitGrid best = new FitGrid(1, 1);
        double bestRatioError = Double.MAX_VALUE;
        int bestTileCount = 0;

        // Pick the grid closest to the source aspect ratio; on a tie, the one with more tiles.
        for (int width = 1; width <= maxWidth; width++) {
            for (int height = 1; height <= maxHeight; height++) {
                double aspectRatio = (double) width / height;
                double ratioError = Math.abs(Math.log(aspectRatio / sourceRatio));
                int tileCount = width * height;

                // The tolerance treats errors that differ only by floating-point rounding as
                // equal, so the tile-count tie-break decides between them.
                boolean betterRatio = ratioError < bestRatioError - 1.0e-12;
                boolean sameRatioButMoreTiles = Math.abs(ratioError - bestRatioError) <= 1.0e-12
                        && tileCount > bestTileCount;

                if (betterRatio || sameRatioButMoreTiles) {
                    bestRatioError = ratioError;
                    bestTileCount = tileCount;
                    best = new FitGrid(width, height);
                }
            }
        }

        return best;
    }

    /**
     * Negative inputs are clamped to zero; 10 maps with 3 free slots give 3 in the inventory and 7
     * dropped.
     */
    public static InventoryOverflow calculateOverflow(int totalMaps, int freeInventorySlots) {
        int safeTotal = Math.max(0, totalMaps);
        int safeFreeSlots = Math.max(0, freeInventorySlots);
        int inInventory = Math.min(safeTotal, safeFreeSlots);
        return new InventoryOverflow(inInventory, safeTotal - inInventory);
    }

    private static IllegalArgumentException giveUsage() {
        return new IllegalArgumentException("Usage: /itp give <name> [full|row <row>|column <column>].");
    }

    /**
     * With zero-based coordinates this matches extractTiles' order: column 2, row 1 of a 4-wide
     * grid is 1 * 4 + 2 = 6.
     */
    public static int rowMajorIndex(int column, int row, int width) {
        return row * width + column;
    }

    /**
     * The source must be at least width*128 by height*128 pixels or getSubimage throws. A subimage
     * shares the source's pixel data, so each one is drawn into a new ARGB image to give every
     * tile its own copy.
     */
    public static List<BufferedImage> extractTiles(BufferedImage source, int width, int height) {
        List<BufferedImage> tiles = new ArrayList<>(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                BufferedImage view = source.getSubimage(x * 128, y * 128, 128, 128);
                BufferedImage tile = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = tile.createGraphics();
                graphics.drawImage(view, 0, 0, null);
                graphics.dispose();
                tiles.add(tile);
            }
        }
        return tiles;
    }
}
