/*
 * Calls the plug-in's rules and registries directly, without a server. It covers fit-grid choice,
 * give selectors, mosaic limits, render names and ids, the renders.yml schema upgrade, quality
 * presets, colour codes and RenderStore order. Each refusal is checked by its
 * IllegalArgumentException message, which message extracts.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.imagetopainting.model.Region;
import com.example.imagetopainting.model.RenderRecord;
import com.example.imagetopainting.store.RenderStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, where no job's test takes that path. */
class RulesTest {
    private static String message(Runnable call) {
        return assertThrows(IllegalArgumentException.class, call::run).getMessage();
    }

    @Test
    void fitGridFollowsTheAspectRatioAndPrefersMoreTilesOnATie() {
        // 1920x1080 within 4x4 gives 4x2, and a tall 100x400 within 3x3 gives a single column of
        // 3.
        assertEquals(new MosaicUtil.FitGrid(4, 2), MosaicUtil.chooseFitGrid(1920, 1080, 4, 4));
        assertEquals(new MosaicUtil.FitGrid(1, 3), MosaicUtil.chooseFitGrid(100, 400, 3, 3));
        // For 500x500 within 2x3, 1x1 and 2x2 match the square equally, and the larger 2x2 wins.
        assertEquals(new MosaicUtil.FitGrid(2, 2), MosaicUtil.chooseFitGrid(500, 500, 2, 3));
        assertTrue(message(() -> MosaicUtil.chooseFitGrid(0, 10, 2, 2)).contains("must be positive"));
    }

    @Test
    void giveSelectorsAndTheirErrors() {
        // Render x is 3 columns by 2 rows, as the error text below says. Regions compare as
        // 1-based inclusive corners: full is (1,1,3,2) and column 2 is (2,1,2,2). Selector words
        // ignore case, and col is accepted.
        assertEquals(new Region(1, 1, 3, 2), MosaicUtil.parseGiveRegion(new String[] {"give", "x", "FULL"}, 2, 3, 2, "x"));
        assertEquals(new Region(2, 1, 2, 2), MosaicUtil.parseGiveRegion(new String[] {"give", "x", "col", "2"}, 2, 3, 2, "x"));
        assertEquals(3, MosaicUtil.parseGiveRegion(new String[] {"give", "x", "row", "2"}, 2, 3, 2, "x").tileCount());
        // An out-of-range row is reported with the render's size, while 0 fails the
        // positive-number check instead.
        assertEquals("x is 3 columns wide and 2 rows tall. Row must be between 1 and 2.",
                message(() -> MosaicUtil.parseGiveRegion(new String[] {"give", "x", "row", "3"}, 2, 3, 2, "x")));
        assertEquals("Column must be a positive whole number.",
                message(() -> MosaicUtil.parseGiveRegion(new String[] {"give", "x", "column", "0"}, 2, 3, 2, "x")));
        // An extra argument after full, a missing row number and an unknown selector all give the
        // usage text.
        for (String[] args : List.of(new String[] {"give", "x", "full", "1"}, new String[] {"give", "x", "row"},
                new String[] {"give", "x", "diagonal", "1"})) {
            assertTrue(message(() -> MosaicUtil.parseGiveRegion(args, 2, 3, 2, "x")).startsWith("Usage: /itp give"));
        }
    }

    @Test
    void mosaicSizeLimits() {
        // Exactly at the limits, 16x16 and 256 tiles, the size passes.
        MosaicUtil.validateMosaicSize(16, 16, 16, 16, 256);
        assertEquals("Mosaic is too large. Max 16x16.", message(() -> MosaicUtil.validateMosaicSize(16, 17, 16, 16, 256)));
        assertEquals("Mosaic has too many tiles. Max 200.", message(() -> MosaicUtil.validateMosaicSize(16, 16, 16, 16, 200)));
        // 65536 x 65536 is 2^32 tiles, which wraps to 0 in int arithmetic. The expected message
        // shows the tile count is still refused.
        assertEquals("Mosaic has too many tiles. Max 100.",
                message(() -> MosaicUtil.validateMosaicSize(65536, 65536, Integer.MAX_VALUE, Integer.MAX_VALUE, 100)));
        // A number beyond int range is reported as not a positive whole number.
        assertEquals("Width must be a positive whole number.", message(() -> MosaicUtil.parsePositiveInt("9999999999", "Width")));
    }

    @Test
    void renderNameRules(@TempDir Path dir) {
        assertEquals("spawn-logo", RenderRegistry.validateRenderName(" spawn-logo "));
        // An empty name, a space inside, 33 characters and a non-ASCII letter all fail.
        for (String bad : List.of("", "has space", "a".repeat(33), "ümlaut")) {
            assertTrue(message(() -> RenderRegistry.validateRenderName(bad)).startsWith("Render names must be 1-32"), bad);
        }
        // Reserved words ignore case: a subcommand or selector word, a bare number, and an itp-
        // number.
        for (String reserved : List.of("Help", "col", "12", "ITP-12")) {
            assertTrue(message(() -> RenderRegistry.validateRenderName(reserved)).contains("is reserved"), reserved);
        }
        // An empty folder gives an empty registry whose first id is 1. A second registry over the
        // same folder hands out 2, so reserved ids persist.
        RenderRegistry registry = new RenderRegistry(dir.toFile(), Logger.getLogger("test"));
        assertTrue(registry.all().isEmpty());
        assertEquals(1, registry.reserveId());
        assertEquals(2, new RenderRegistry(dir.toFile(), Logger.getLogger("test")).reserveId());
    }

    @Test
    void schemaUpgradeAddsIdAliasesAndRenamesDuplicates(@TempDir Path dir) throws Exception {
        // A version 2 file: entry 3 has an unknown quality preset, and entry 4's name differs from
        // entry 3's only in case.
        Files.writeString(dir.resolve("renders.yml"), String.join("\n", "_schemaVersion: 2", "renders:",
                "  3: {name: poster, source: {value: images/a.png}, width: 2, height: 1, maps: [4, 5], qualityPreset: ultra}",
                "  4: {name: POSTER, source: {value: 'https://example.invalid/b.png', type: url}}", ""));
        RenderRegistry registry = new RenderRegistry(dir.toFile(), Logger.getLogger("test"));
        RenderRegistry.Entry first = registry.resolve("itp-3");
        assertEquals("poster", first.name);
        assertEquals(List.of("3", "itp-3", "legacy-3"), List.copyOf(first.aliases));
        // The unknown preset ultra falls back to high.
        assertEquals("high", first.qualityPreset);
        assertEquals(List.of(4, 5), first.mapIds);
        // The clash that ignores case renames entry 4 to legacy-4, and its source type url is
        // kept.
        assertEquals("legacy-4", registry.resolve("4").name);
        assertEquals(ImageUtil.SourceType.URL, registry.resolve("4").sourceType);
        // The upgrade leaves a backup and rewrites the file as version 3.
        assertTrue(Files.list(dir.resolve("backups")).findAny().isPresent());
        assertTrue(Files.readString(dir.resolve("renders.yml")).contains("_schemaVersion: 3"));
        assertEquals("Render name 'itp-3' is reserved. Try a descriptive name like spawn-logo.",
                message(() -> registry.rename("poster", "itp-3")));
        assertEquals("Render name 'legacy-3' is already in use.", message(() -> registry.rename("4", "legacy-3")));
        assertNull(registry.resolve("nothing"));
    }

    @Test
    void qualityPresetAndColourCodes() {
        assertEquals(QualityPreset.PHOTO, QualityPreset.parse(" Photo ", QualityPreset.FAST));
        assertEquals(QualityPreset.FAST, QualityPreset.parse(" ", QualityPreset.FAST));
        assertEquals("Quality must be fast, balanced, high, or photo.", message(() -> QualityPreset.parse("ultra", null)));
        // An & before a known code letter, in either case, becomes § with the letter lower-cased.
        // &z and a trailing & stay as they are.
        assertEquals("\u00A7aHi &zX \u00A7l &", Ui.col("&AHi &zX &L &"));
    }

    @Test
    void renderStoreKeepsFirstPutOrderAndIgnoresUnknownIds() {
        // A record put twice keeps its first position. An update for an unknown id does nothing,
        // and remove drops only that record.
        RenderStore store = new RenderStore(null);
        RenderRecord a = new RenderRecord();
        a.id = UUID.randomUUID();
        RenderRecord b = new RenderRecord();
        b.id = UUID.randomUUID();
        store.put(a);
        store.put(b);
        store.put(a);
        store.update(UUID.randomUUID(), record -> record.source = "never");
        store.update(b.id, record -> record.source = "b.png");
        assertEquals(List.of(a, b), List.copyOf(store.all()));
        assertEquals("b.png", store.get(b.id).source);
        store.remove(a.id);
        assertEquals(List.of(b), List.copyOf(store.all()));
    }
}
