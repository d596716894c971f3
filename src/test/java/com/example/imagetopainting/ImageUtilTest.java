/*
 * Checks ImageUtil.load against a local HTTP server and a temporary data folder, covering the
 * download limits, the images/ containment rule, cover() cropping and the colour helpers.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilTest {
    @TempDir
    Path dir;

    /**
     * The allowed list is given in a messy form that normalizes to just image/png.
     */
    private static ImageUtil.Limits limits(boolean allowPrivate, int redirects, long maxBytes, int maxSide) {
        return new ImageUtil.Limits(2000, 2000, redirects, maxBytes, 16L * 1024 * 1024, maxSide, maxSide, allowPrivate,
                ImageUtil.normalizeContentTypes(List.of(" Image/PNG; charset=x ")));
    }

    private String refusal(String source, ImageUtil.Limits limits) {
        return assertThrows(IOException.class, () -> ImageUtil.load(source, dir.toFile(), limits)).getMessage();
    }

    @Test
    void downloadsAreRefusedOutsideTheLimits() throws Exception {
        byte[] png = ServerHarness.png(ServerHarness.picture(200, 100));
        HttpServer http = ServerHarness.http(new Object[] {"/ok.png", 200, "image/png", png},
                new Object[] {"/page", 200, "text/html", "<p>".getBytes()},
                new Object[] {"/hop1", 302, "/hop2", new byte[0]}, new Object[] {"/hop2", 302, "/ok.png", new byte[0]},
                new Object[] {"/missing", 404, "text/plain", "no".getBytes()});
        try {
            String ok = ServerHarness.url(http, "/ok.png");
            // The test server listens on the loopback address, so with private URLs refused the
            // very first host check fails.
            assertTrue(refusal(ok, limits(false, 4, 1 << 20, 8192)).contains("private or local network"));
            // hop1 redirects to hop2 and then to ok.png; with a limit of 2 both hops are followed,
            // while the limit of 1 below stops at the second.
            ImageUtil.LoadedImage loaded = ImageUtil.load(ServerHarness.url(http, "/hop1"), dir.toFile(), limits(true, 2, 1 << 20, 8192));
            assertEquals(200, loaded.image().getWidth());
            assertEquals(ImageUtil.SourceType.URL, loaded.sourceType());
            // SHA-256 in hex is 64 characters.
            assertEquals(64, loaded.contentHash().length());
            assertTrue(refusal(ServerHarness.url(http, "/hop1"), limits(true, 1, 1 << 20, 8192)).contains("Too many redirects"));
            assertTrue(refusal(ServerHarness.url(http, "/page"), limits(true, 4, 1 << 20, 8192)).contains("Content type text/html is not allowed"));
            assertTrue(refusal(ServerHarness.url(http, "/missing"), limits(true, 4, 1 << 20, 8192)).contains("HTTP status 404"));
            // A limit one byte short of the PNG's size reads limit + 1 bytes, which is the whole
            // file, and refuses it.
            assertTrue(refusal(ok, limits(true, 4, png.length - 1, 8192)).contains("larger than the limit"));
            // 200 exceeds the side limit of 150, so the header check refuses the image before
            // decoding.
            assertTrue(refusal(ok, limits(true, 4, 1 << 20, 150)).contains("Image is 200x100 pixels; the limit is 150x150."));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void localFilesStayInsideImages() throws Exception {
        File images = dir.resolve("images").toFile();
        images.mkdirs();
        Files.write(images.toPath().resolve("logo.png"), ServerHarness.png(ServerHarness.picture(10, 10)));
        // secret.png sits beside images/ and is the target of the escape attempt below.
        Files.writeString(dir.resolve("secret.png"), "x");
        Files.writeString(images.toPath().resolve("broken.png"), "not a png");
        ImageUtil.Limits limits = ImageUtil.Limits.defaults();
        assertEquals("images/logo.png", ImageUtil.load("logo.png", dir.toFile(), limits).canonicalSource());
        // Both spellings resolve to the same file, so their hashes match.
        assertEquals(ImageUtil.load("images/logo.png", dir.toFile(), limits).contentHash(),
                ImageUtil.load("logo.png", dir.toFile(), limits).contentHash());
        assertTrue(refusal("../secret.png", limits).contains("inside the images folder"));
        assertTrue(refusal("nope.png", limits).contains("not found"));
        // broken.png exists, but no image reader accepts its text, so it fails in decode.
        assertTrue(refusal("broken.png", limits).contains("not a readable image"));
        // A list with only blank entries falls back to the four defaults.
        assertEquals(List.of("image/png", "image/jpeg", "image/gif", "image/bmp"), ImageUtil.normalizeContentTypes(List.of(" ")));
    }

    @Test
    void coverFillsTheSizeAndCropsTheCentre() {
        BufferedImage wide = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 100; y++) {
                wide.setRGB(x, y, x < 100 ? 0xFF0000 : x < 200 ? 0x00FF00 : 0x0000FF);
            }
        }
        // 300x100 scales by 1.28 to 384x128 with no halving, and the crop keeps scaled columns 128
        // to 255, which come from source columns 100 to 199.
        BufferedImage out = ImageUtil.cover(wide, 128, 128, ImageUtil.Interp.BICUBIC, true);
        assertEquals(128, out.getWidth());
        assertEquals(128, out.getHeight());
        // The middle third of the source (green) fills the square.
        assertEquals(0xFF00FF00, out.getRGB(5, 64));
        // x = 5 and x = 122 stay a few pixels away from the crop edges, where interpolation can
        // blend in neighbouring colours.
        assertEquals(0xFF00FF00, out.getRGB(122, 64));
        // 1000x1000 into 256x128 scales by 0.256 to 256x256, halves once to 500x500 on the way,
        // and crops 64 rows from the top and the bottom.
        BufferedImage small = ImageUtil.cover(ServerHarness.picture(1000, 1000), 256, 128, ImageUtil.Interp.BILINEAR, true);
        assertEquals(256, small.getWidth());
        assertEquals(128, small.getHeight());
    }

    @Test
    void colourHelpersKeepAlphaAndLeaveNeutralSettingsAlone() {
        BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0x80C08040);
        image.setRGB(1, 0, 0xFF808080);
        image.setRGB(2, 0, 0xFF000000);
        // Neutral settings return the input itself, so even the half-transparent pixel reads back
        // exactly.
        assertEquals(0x80C08040, ImageUtil.adjustColor(image, 1.0, 1.0).getRGB(0, 0));
        // Saturation 0 sets each channel to the luminance, so red equals blue while alpha 0x80 is
        // kept.
        BufferedImage grey = ImageUtil.adjustColor(image, 1.0, 0.0);
        int value = grey.getRGB(0, 0);
        assertEquals(0x80, value >>> 24);
        assertEquals((value >> 16) & 0xFF, value & 0xFF);
        // Red 0xC0 (192) with contrast 1.5 becomes 224.
        assertTrue((ImageUtil.adjustColor(image, 1.5, 1.0).getRGB(0, 0) >> 16 & 0xFF) > 0xC0);
        BufferedImage sharp = ImageUtil.unsharpMask(image, 1.0);
        assertEquals(0x80, sharp.getRGB(0, 0) >>> 24);
        // The grey middle pixel's blue of 128 sits between 64 and 0; the blur is 80, so amount 1.0
        // lifts it to 176.
        assertTrue((sharp.getRGB(1, 0) & 0xFF) > 0x80);
    }
}
