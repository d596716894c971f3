/*
 * Runs each /itp job end to end through ServerHarness. A test puts files and config into a fresh
 * JUnit temporary folder, starts the server with the plug-in, and types lines either as the player
 * Steve (with a leading slash) or as the console (without). It then checks the printed replies,
 * the files under the plug-in's data folder, and the frames, dropped items and inventory the
 * server lists. The field server is shared with stop, so whatever server a test made is closed
 * afterwards, pass or fail. Map ids count up from 0, so a test's first 2x2 render has maps 0 and 1
 * in row 1 and maps 2 and 3 in row 2.
 */
package com.example.imagetopainting;

import static com.example.imagetopainting.ServerHarness.assertHas;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each /itp job, typed into the stand-in server with the plug-in enabled. */
class JobsTest {
    @TempDir
    Path dir;
    ServerHarness server;

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Config arguments are (text, replacement) pairs applied to the default config. logo.png is
     * 400x300, a 4:3 picture, and the fit-grid and tile-count checks below rest on that shape.
     */
    private ServerHarness started(String... config) throws Exception {
        server = new ServerHarness(dir).config(config);
        server.image("logo.png", 400, 300);
        return server.start();
    }

    /**
     * With "frame", this counts the frame entities in an entities listing. The echoed command line
     * starts with "> ", so it is not counted.
     */
    private static long count(String output, String prefix) {
        return output.lines().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    void enableWritesConfigAndMigratesUploadsAndLegacyRenders() throws Exception {
        // There is no config() call here, so the plug-in must write config.yml itself. The legacy
        // files must exist before this first start for the migration to see them.
        server = new ServerHarness(dir);
        File uploads = new File(server.data, "uploads");
        uploads.mkdirs();
        Files.write(uploads.toPath().resolve("old.png"), ServerHarness.png(ServerHarness.picture(64, 64)));
        Files.writeString(uploads.toPath().resolve("notes.txt"), "not an image");
        Files.writeString(server.data.toPath().resolve("renders.yml"), String.join("\n", "itp-5:", "  source: uploads/old.png",
                "  sizes:", "    3x2:", "      maps: [7, 8, 9, 10, 11, 12]", "      world: world", "      face: NORTH",
                "      origin: {x: 1, y: 70, z: 3}", ""));
        Files.writeString(server.data.toPath().resolve("renders.json"),
                "{\"abc\": {\"source\": \"uploads/old.png\", \"tilesW\": 2, \"tilesH\": 1, \"mode\": \"fit\", \"mapIds\": [5, 6]}}");
        // No config yet, so the default one (with the outside update address) is written: HTTPS
        // goes to a closed port on this machine instead.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            server.start();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertTrue(new File(server.data, "config.yml").isFile());
        assertTrue(new File(server.data, "images/old.png").isFile());
        assertFalse(new File(server.data, "images/notes.txt").exists());
        assertHas(server.all(), "Copied 1 legacy upload(s) into images/.");
        // backups[0] is taken unsorted, so this check relies on the first start making a single
        // backup folder that holds both legacy render files.
        File[] backups = new File(server.data, "backups").listFiles();
        assertTrue(new File(backups[0], "renders.yml").isFile() && new File(backups[0], "renders.json").isFile());

        // The YAML entry keeps its number 5, is named legacy-5, and still answers to itp-5 and 5.
        // It has no mode and reads as fill, and its six map ids and its placement carry over.
        assertHas(server.run("itp info itp-5"), "Render legacy-5", "Source: images/old.png", "Size: 3x2 fill",
                "Maps: 6", "Placement: world 1,70,3 NORTH", "aliases: itp-5, 5, legacy-5");
        // The JSON entry gets the next number, 6, so it becomes legacy-6 and its old key abc stays
        // an alias.
        assertHas(server.run("itp info abc"), "Render legacy-6", "Size: 2x1 fit", "aliases: abc, 6, itp-6, legacy-6");

        // Renaming keeps the old names: itp-5 and legacy-5 must still find the render now called
        // mural.
        assertHas(server.run("itp rename itp-5 mural"), "Renamed render to mural.");
        assertHas(server.run("itp info mural", "itp info itp-5", "itp info legacy-5"), "Render mural");
        assertFalse(server.run("itp info itp-5").contains("No render"));

        // With every render deleted, a restart keeps them deleted, though renders.json is still there.
        server.run("itp delete mural", "itp delete abc");
        server.stop();
        // Writing the config again before the restart points the update address back at this
        // machine. It replaces the outside address the plug-in wrote on the first start.
        server.config().start();
        assertHas(server.run("itp list"), "No stored renders.");
        // all() holds only the new server's output, so the missing "Backed up" line shows
        // renders.json was not migrated a second time.
        assertFalse(server.all().contains("Backed up"));
    }

    @Test
    void helpForThePlayerAndUsageForTheConsole() throws Exception {
        started();
        assertHas(server.run("/itp help"), "[to Steve] Image To Painting>>>",
                "/itp render <name> <URL|file> <width> <height> <fit|fill> [<quality>]", "/itp give <name> row <row>",
                "/itp quality <name> <fast|balanced|high|photo>", "/itp reload");
        assertHas(server.run("itp"), "[to console] /itp render <name> <URL|file> <width> <height> <fit|fill> [quality]",
                "[to console] /itp list | info <name> | give <name>");
    }

    @Test
    void renderFromFileAndUrlAndItsRefusals() throws Exception {
        // Allows private network URLs, so the local HTTP server below is accepted as a source.
        started("allow_private_network_urls: false", "allow_private_network_urls: true");
        // The 400x300 picture is 4:3, and FIT turns the requested 3x3 into 3x2 and reports the
        // change. As the first render it is number 1, and its quality defaults to high.
        assertHas(server.run("/itp render logo logo.png 3 3 fit"),
                "FIT adjusted the requested 3x3 mosaic to 3x2", "Created render logo (3x2, fit, high).");
        for (int tile = 0; tile < 6; tile++) {
            assertTrue(new File(server.data, "cache/renders/1/" + tile + ".png").isFile());
        }
        // A path already under images/ works too. FILL keeps the requested 2x1, so no adjustment
        // line appears.
        String banner = server.run("/itp render banner images/logo.png 2 1 fill");
        assertHas(banner, "Created render banner (2x1, fill, high).");
        assertFalse(banner.contains("FIT adjusted"));
        HttpServer http = ServerHarness.http(new Object[] {"/pic.png", 200, "image/png",
                ServerHarness.png(ServerHarness.picture(128, 128))});
        try {
            assertHas(server.run("/itp render web " + ServerHarness.url(http, "/pic.png") + " 1 1 fill fast"),
                    "Created render web (1x1, fill, fast).");
        } finally {
            http.stop(0);
        }
        assertHas(server.run("itp list"), "Stored renders (3):", " - logo  3x2 fit  high  images/logo.png",
                " - web  1x1 fill  fast  http://127.0.0.1:");

        // Each refusal below leaves three renders: a name in use, a reserved word, a width of 17
        // over the limit of 16, and a missing file reported by its images/ path.
        assertHas(server.run("/itp render logo logo.png 1 1 fill"), "Render name 'logo' is already in use.");
        assertHas(server.run("/itp render help logo.png 1 1 fill"), "Render name 'help' is reserved.");
        assertHas(server.run("/itp render big logo.png 17 1 fill"), "Mosaic is too large. Max 16x16.");
        assertHas(server.run("/itp render gone missing.png 1 1 fill"), "Render failed: Image file not found: images/missing.png");
        assertHas(server.run("itp list"), "Stored renders (3):");
    }

    @Test
    void listInfoRenameAndDelete() throws Exception {
        started();
        server.run("/itp render logo logo.png 2 1 fill", "/itp render banner logo.png 1 1 fill");
        assertHas(server.run("itp list"), "Stored renders (2):", " - logo  2x1 fill  high  images/logo.png", " - banner");
        assertHas(server.run("itp info logo"), "Render logo", "Source: images/logo.png", "Size: 2x1 fill",
                "Quality: high", "Maps: 2");
        assertHas(server.run("itp rename logo poster", "itp info poster"), "Renamed render to poster.", "Render poster");
        assertHas(server.run("itp info logo"), "No render logo.");
        assertHas(server.run("itp delete banner"), "Deleted render banner.");
        // banner was the second render, so its tiles sat in cache/renders/2, which delete removes.
        assertFalse(new File(server.data, "cache/renders/2").exists());
        assertHas(server.run("itp info banner"), "No render banner.");
    }

    @Test
    void giveFullRowColumnAndDropsWhatDoesNotFit() throws Exception {
        started();
        server.run("/itp render logo logo.png 2 2 fill");
        // full fills slots 0 to 3. row 2 then adds maps 2 and 3 in slots 4 and 5, and column 1
        // adds maps 0 and 2 in slots 6 and 7.
        assertHas(server.run("/itp give logo", "/itp give logo row 2", "/itp give logo column 1", "inventory"),
                "Gave 4 map tiles from logo.", "Gave 2 map tiles from logo.", "slot 0: FILLED_MAP map 0",
                "slot 3: FILLED_MAP map 3", "slot 4: FILLED_MAP map 2", "slot 5: FILLED_MAP map 3",
                "slot 6: FILLED_MAP map 0", "slot 7: FILLED_MAP map 2");
        // Seven more full gives add 28 maps to the 8 already held, filling all 36 slots, so the
        // next give has nowhere to put anything.
        for (int times = 0; times < 7; times++) {
            server.run("/itp give logo");
        }
        assertHas(server.run("/itp give logo row 1"), "Gave 0 map tiles and dropped 2 at your feet.");
        String entities = server.run("entities");
        assertHas(entities, "item 0 64 0 facing south FILLED_MAP map 0", "item 0 64 0 facing south FILLED_MAP map 1");
    }

    @Test
    void placeOnAWallInTheAirOnABareFaceAndAtTheSavedPlacement() throws Exception {
        started();
        // Two stone blocks at z 5 make a 2-wide wall in the player's line of sight. The player
        // stands at 0.5 64 0.5 with yaw 0, looking toward +z.
        server.run("/itp render logo logo.png 2 2 fill", "setblock 0 65 5 stone", "setblock -1 65 5 stone");
        // The look hits the north face of the stone at 0,65,5, so the frames hang at z 4 facing
        // north. Map 0 is at x 0, y 66, map 1 is one block west, and maps 2 and 3 are one row
        // lower.
        assertHas(server.run("/itp place logo wall", "entities"), "against a wall facing north.",
                "frame 0 66 4 facing north FILLED_MAP map 0", "frame -1 66 4 facing north FILLED_MAP map 1",
                "frame 0 65 4 facing north FILLED_MAP map 2", "frame -1 65 4 facing north FILLED_MAP map 3");
        // With air east 2, the frames stand two blocks west at x -2 and face east, back toward the
        // player. The top row is at y 65 and columns run toward -z.
        assertHas(server.run("/itp place logo air east 2", "entities"), "in open air facing east.",
                "frame -2 65 0 facing east FILLED_MAP map 0", "frame -2 64 -1 facing east FILLED_MAP map 3");
        assertHas(server.run("/itp place logo south", "entities"), "in open air facing south.",
                "frame 0 65 -1 facing south FILLED_MAP map 0", "frame 1 64 -1 facing south FILLED_MAP map 3");
        // With no arguments the last placement, facing south, is reused. The listing still counts
        // twelve frames, four from each of the three placements above, so the saved spot gained
        // none.
        String saved = server.run("/itp place logo", "entities");
        assertHas(saved, "at its saved placement facing south.");
        assertEquals(12, count(saved, "frame"));
        // Pitch -90 turns the look straight up, since the test player's ray uses dy = -sin(pitch)
        // = 1. No block stands there, so a wall placement is refused.
        assertHas(server.run("tp 0.5 64 0.5 0 -90", "/itp place logo wall"), "Look directly at the wall face");
    }

    @Test
    void frameWithDistanceOrAreaAndRefusals() throws Exception {
        started();
        server.run("/itp render logo logo.png 2 2 fill");
        assertHas(server.run("/itp frame logo west 3", "entities"), "Placed 4 fixed frame(s) for render logo.",
                "frame 3 65 0 facing west FILLED_MAP map 0", "frame 3 65 1 facing west FILLED_MAP map 1",
                "frame 3 64 1 facing west FILLED_MAP map 3");
        // north 1 2 2 places a single column, maps 0 and 2, at z 2 facing north. Two refusals
        // follow, so six frames remain in the end.
        assertHas(server.run("/itp frame logo north 1 2 2", "entities"), "Placed 2 fixed frame(s)",
                "frame 0 65 2 facing north FILLED_MAP map 0", "frame 0 64 2 facing north FILLED_MAP map 2");
        assertHas(server.run("/itp frame logo west 3"), "Item frame already exists at world 3,65,0.");
        assertHas(server.run("setblock 0 65 -3 stone", "/itp frame logo south 3"), "Frame space is obstructed at world 0,65,-3.");
        assertHas(server.run("/itp frame logo north 3 1 1"), "Requested frame area exceeds stored render size 2x2.");
        assertEquals(6, count(server.run("entities"), "frame"));
    }

    @Test
    void rebuildToANewSizeAndModeThenAnotherQuality() throws Exception {
        started();
        server.run("/itp render logo logo.png 2 2 fill");
        assertHas(server.run("/itp rebuild logo 3 2 fit"), "Rebuilt render logo (3x2, fit, high).");
        String given = server.run("/itp give logo", "inventory");
        // The six tiles are maps 0 to 5 and there is no map 6, so the rebuild kept the four
        // existing ids and added two.
        for (int map = 0; map < 6; map++) {
            assertHas(given, "FILLED_MAP map " + map);
        }
        assertFalse(given.contains("map 6"));
        assertHas(server.run("/itp quality logo photo", "itp info logo"), "Rebuilt render logo (3x2, fit, photo).",
                "Quality: photo", "Maps: 6");
    }

    @Test
    void reloadTakesUpTheChangedConfigAndWarnsOfADeprecatedKeyOnce() throws Exception {
        started();
        // The width limit drops from 16 to 2, and the quality section gains the deprecated dither
        // key.
        server.config("max_mosaic_width: 16", "max_mosaic_width: 2", "quality:\n", "quality:\n  dither: bayer\n");
        // The config is reloaded twice, but the deprecation warning must appear only once in the
        // whole server output.
        assertHas(server.run("itp reload", "itp reload"), "Configuration reloaded.");
        assertEquals(1, server.all().lines().filter(line -> line.contains("Deprecated config key 'quality.dither'")).count());
        assertHas(server.run("/itp render wide logo.png 3 1 fill"), "Mosaic is too large. Max 2x16.");
    }

    @Test
    void tabCompletesEachPosition() throws Exception {
        started();
        server.run("/itp render logo logo.png 1 1 fill");
        assertHas(server.run("tab /itp "), "[help, render, list, info, delete, give, place, rebuild, frame, rename, reload, quality]");
        assertHas(server.run("tab /itp re"), "[render, rebuild, rename, reload]");
        assertHas(server.run("tab /itp give "), "[logo]");
        assertHas(server.run("tab /itp place logo "), "[wall, air, north, south, east, west]");
        assertHas(server.run("tab /itp place logo air n"), "[north]");
        assertHas(server.run("tab /itp frame logo "), "[north, east, south, west]");
        // The fifth argument completes to a mode and the sixth to a quality, whatever name and
        // source are typed before them.
        assertHas(server.run("tab /itp render x y 1 1 f"), "[fit, fill]");
        assertHas(server.run("tab /itp render x y 1 1 fill "), "[fast, balanced, high, photo]");
        assertHas(server.run("tab /itp give logo "), "[full, row, column]");
        assertHas(server.run("tab /itp quality logo p"), "[photo]");
        assertHas(server.run("tab /itp list x"), "Completions: []");
    }

    @Test
    void restartRestoresMapsFromTheTileCache() throws Exception {
        started();
        server.run("/itp render logo logo.png 1 1 fill");
        File before = dir.resolve("before.png").toFile();
        File after = dir.resolve("after.png").toFile();
        server.run("map 0 " + before);
        server.stop();
        // The restarted server knows map 0 only by the id kept in maps.txt, so the pixels must
        // come back from the plug-in's tile cache.
        server.start();
        assertHas(server.run("map 0 " + after), "Wrote map 0");
        // The comparison is pixel for pixel over the 128x128 map. The check for more than three
        // colours keeps two blank maps from passing.
        int[] expected = javax.imageio.ImageIO.read(before).getRGB(0, 0, 128, 128, null, 0, 128);
        assertArrayEquals(expected, javax.imageio.ImageIO.read(after).getRGB(0, 0, 128, 128, null, 0, 128));
        assertTrue(java.util.Arrays.stream(expected).distinct().count() > 3);
    }
}
