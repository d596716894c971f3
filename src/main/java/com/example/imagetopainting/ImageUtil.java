/*
 * Turns a source string into a decoded image with its origin recorded, then reshapes it for map
 * tiling. load() chooses a route by scheme: an http(s) source goes through download(), which
 * checks each hop's host with checkHost() and follows redirects itself; anything else is resolved
 * under images/ and read from disk. Both routes hand the raw bytes to decode(), which checks the
 * header size against Limits before reading pixels, and to sha256(). cover(), unsharpMask() and
 * adjustColor() are separate steps that each return a new ARGB image, except that adjustColor()
 * with neutral settings returns its input.
 */
package com.example.imagetopainting;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Loads source images under the configured limits, and scales and adjusts them for tiling.
 */
public final class ImageUtil {
    /**
     * Used by Limits.defaults() and as the fallback whenever a configured list normalizes to
     * nothing; List.of makes it immutable.
     */
    private static final List<String> DEFAULT_CONTENT_TYPES = List.of("image/png", "image/jpeg", "image/gif", "image/bmp");

    private ImageUtil() {
    }

    public enum SourceType { LOCAL, URL }

    public enum Interp { BILINEAR, BICUBIC }

    /**
     * contentHash is the SHA-256 hex of the raw file or download bytes, not of the decoded pixels,
     * so re-encoding the same picture changes it.
     */
    public record LoadedImage(BufferedImage image, String canonicalSource, SourceType sourceType, String contentHash) {
    }

    public record Limits(
            int connectTimeoutMillis,
            int readTimeoutMillis,
            int redirectLimit,
            long maxDownloadBytes,
            long maxDecodedPixels,
            int maxSourceWidth,
            int maxSourceHeight,
            boolean allowPrivateNetworkUrls,
            List<String> allowedContentTypes) {
        /**
         * The values reloadLocal() falls back to when the config has none.
         */
        public static Limits defaults() {
            // Connect 10 s, read 20 s, at most 4 redirects, a 10 MiB download, 16 Mi decoded
            // pixels, 8192 pixels per side, and private hosts refused.
            return new Limits(10_000, 20_000, 4, 10L * 1024L * 1024L, 16L * 1024L * 1024L, 8192, 8192, false,
                    DEFAULT_CONTENT_TYPES);
        }
    }

    /**
     * Trimmed, lower-cased and without parameters, so "Image/PNG; q=1" becomes "image/png". An
     * empty or missing list gives the default image types.
     */
    public static List<String> normalizeContentTypes(List<String> types) {
        // A null list and a list whose entries all normalize to blank both end up empty here;
        // distinct() drops repeats such as "image/png" and "IMAGE/PNG".
        List<String> normalized = types == null ? List.of() : types.stream().map(ImageUtil::normalizeContentType)
                .filter(type -> !type.isEmpty()).distinct().toList();
        return normalized.isEmpty() ? DEFAULT_CONTENT_TYPES : normalized;
    }

    private static String normalizeContentType(String type) {
        // The split limit of 2 keeps only the part before the first semicolon; a null type gives
        // an empty string, which callers drop or report as "(none)".
        return type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isHttpSource(String source) {
        String lower = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * An http(s) source is downloaded; anything else names a file in the data folder's images/,
     * with or without the "images/" prefix. The canonical source is the URL or "images/<file>".
     */
    public static LoadedImage load(String source, File dataFolder, Limits limits) throws IOException {
        byte[] bytes;
        String canonical;
        SourceType type;
        if (isHttpSource(source)) {
            // The trimmed URL is both the canonical source and the address that is requested.
            canonical = source.trim();
            type = SourceType.URL;
            bytes = download(canonical, limits);
        } else {
            // The folder is canonicalized too, so the startsWith check below compares two
            // canonical paths.
            Path images = new File(dataFolder, "images").getCanonicalFile().toPath();
            // Backslashes become slashes so that the prefix test treats "images\a.png" like
            // "images/a.png".
            String relative = source.replace('\\', '/');
            // The prefix is removed once and case-insensitively, so "Images/logo.png" and
            // "logo.png" name the same file.
            if (relative.toLowerCase(Locale.ROOT).startsWith("images/")) {
                relative = relative.substring("images/".length());
            }
            // Canonicalizing collapses "..", so "../secret.png" ends up as the data folder's
            // secret.png and fails the check below.
            Path file = images.resolve(relative).toFile().getCanonicalFile().toPath();
            // The equals test refuses a source that names the folder itself, such as "" or
            // "images/", both of which resolve to the images path.
            if (!file.startsWith(images) || file.equals(images)) {
                throw new IOException("Image paths must stay inside the images folder.");
            }
            // Built from the canonical path, so every spelling of the same file gives one
            // canonical source such as "images/logo.png".
            canonical = "images/" + images.relativize(file).toString().replace('\\', '/');
            // Existence is checked only after containment, so a path outside the folder is
            // reported as outside even when the file exists.
            if (!Files.isRegularFile(file)) {
                throw new IOException("Image file not found: " + canonical);
            }
            type = SourceType.LOCAL;
            bytes = Files.readAllBytes(file);
        }
        // Decoding runs before hashing, so an unreadable image throws and no hash is computed.
        return new LoadedImage(decode(bytes, limits), canonical, type, sha256(bytes));
    }

    private static byte[] download(String url, Limits limits) throws IOException {
        URI uri;
        try {
            // URI.create reports bad syntax as an unchecked exception; wrapping it keeps every
            // failure of load() an IOException.
            uri = URI.create(url);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid URL: " + url);
        }
        // Each pass makes one request; redirects counts the hops already followed, and the loop
        // ends only by returning bytes or throwing.
        for (int redirects = 0; ; redirects++) {
            // Checked on every pass, so a redirect from a public host to a local one is refused as
            // well.
            checkHost(uri, limits);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            // Redirects are followed here rather than by the connection, so each hop goes through
            // checkHost and the hop limit.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(limits.connectTimeoutMillis());
            connection.setReadTimeout(limits.readTimeoutMillis());
            connection.setRequestProperty("User-Agent", "ImageToPainting");
            try {
                int status = connection.getResponseCode();
                // A 3xx without a Location header is not followed; it falls through to the status
                // check below and fails as a non-2xx status.
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    // With a limit of 2, a chain of two redirects passes: the first is followed at
                    // 0, the second at 1, and the final 200 arrives on the third pass; a third
                    // redirect would meet 2 here and throw.
                    if (redirects >= limits.redirectLimit()) {
                        throw new IOException("Too many redirects (limit " + limits.redirectLimit() + ").");
                    }
                    // A relative location such as "/hop2" resolves against the current URI and
                    // keeps its scheme and host.
                    uri = uri.resolve(location);
                    // Refuses any other scheme, such as ftp or file, that a Location header could
                    // name.
                    if (!isHttpSource(uri.toString())) {
                        throw new IOException("Redirects may only lead to http or https URLs.");
                    }
                    // continue still runs the finally block, so the old connection is disconnected
                    // before the next one opens.
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IOException("Download failed with HTTP status " + status + ".");
                }
                // Normalized the same way as the allowed list, so "image/png; charset=x" matches
                // "image/png"; a missing header becomes "" and is reported as (none).
                String contentType = normalizeContentType(connection.getContentType());
                if (!limits.allowedContentTypes().contains(contentType)) {
                    throw new IOException("Content type " + (contentType.isEmpty() ? "(none)" : contentType)
                            + " is not allowed. Allowed: " + String.join(", ", limits.allowedContentTypes()) + ".");
                }
                try (InputStream in = connection.getInputStream()) {
                    // Asks for one byte more than the limit so an oversized body is detected
                    // without reading all of it; with a 10 MiB limit, exactly 10485760 bytes pass
                    // and 10485761 fail. The cap keeps the int cast and the array size in range
                    // for very large limits.
                    byte[] bytes = in.readNBytes((int) Math.min(limits.maxDownloadBytes() + 1, Integer.MAX_VALUE - 8));
                    if (bytes.length > limits.maxDownloadBytes()) {
                        throw new IOException("Download is larger than the limit of " + limits.maxDownloadBytes() + " bytes.");
                    }
                    return bytes;
                }
            } finally {
                // Runs on every exit from the pass, including redirects and thrown errors.
                connection.disconnect();
            }
        }
    }

    /**
     * Refuses a host with any loopback, private, link-local, unique-local or other non-public
     * address, unless private-network URLs are allowed.
     */
    private static void checkHost(URI uri, Limits limits) throws IOException {
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IOException("URL has no host: " + uri);
        }
        // With private networks allowed, no DNS lookup is made here.
        if (limits.allowPrivateNetworkUrls()) {
            return;
        }
        InetAddress[] addresses;
        try {
            // Every address the name resolves to is checked, and a single non-public one refuses
            // the whole host.
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException exception) {
            throw new IOException("Unknown host: " + host);
        }
        for (InetAddress address : addresses) {
            byte[] raw = address.getAddress();
            boolean carrierNat = raw.length == 4 && (raw[0] & 0xFF) == 100 && (raw[1] & 0xC0) == 64;
            // IPv6 unique-local fc00::/7: with its low bit masked off the first byte is 0xFC, so
            // both fc and fd match.
            boolean uniqueLocal = address instanceof Inet6Address && (raw[0] & 0xFE) == 0xFC;
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress() || address.isMulticastAddress() || carrierNat || uniqueLocal) {
                throw new IOException("URL host " + host + " is on a private or local network, which is not allowed.");
            }
        }
    }

    /**
     * Reads the size from the header and checks it against the limits before any pixel is decoded.
     */
    private static BufferedImage decode(byte[] bytes, Limits limits) throws IOException {
        // createImageInputStream returns null when no stream provider fits, and that case falls
        // into the not-readable error below.
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("The file is not a readable image.");
            }
            // Only the first reader that claims the format is tried.
            ImageReader reader = readers.next();
            try {
                // Forward-only seeking with metadata ignored; only image 0 is read.
                reader.setInput(input, true, true);
                // Width and height come from the header, so an oversized image is refused before
                // its pixels are decoded.
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width > limits.maxSourceWidth() || height > limits.maxSourceHeight()) {
                    // Thrown as IllegalArgumentException so that the matching catch passes the
                    // message on unchanged; for example 200x100 against a 150x150 limit fails on
                    // width alone.
                    throw new IllegalArgumentException("Image is " + width + "x" + height + " pixels; the limit is "
                            + limits.maxSourceWidth() + "x" + limits.maxSourceHeight() + ".");
                }
                // The long product avoids int overflow: 8192 by 8192 is 67108864 pixels, which
                // passes the side check but exceeds the default 16777216.
                if ((long) width * height > limits.maxDecodedPixels()) {
                    throw new IllegalArgumentException("Image has " + ((long) width * height) + " pixels; the limit is "
                            + limits.maxDecodedPixels() + ".");
                }
                return reader.read(0);
            } catch (IllegalArgumentException exception) {
                throw new IOException(exception.getMessage());
            } catch (IOException | RuntimeException exception) {
                throw new IOException("The image could not be read: " + exception.getMessage());
            } finally {
                // dispose runs after success or failure, and the try-with-resources then closes
                // the stream.
                reader.dispose();
            }
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() gives lowercase hex, 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Scales to cover width by height with the aspect ratio kept, then crops the centre to exactly
     * that size. Multistep halves the image step by step before the last scale.
     */
    public static BufferedImage cover(BufferedImage image, int width, int height, Interp interp, boolean multistep) {
        // The larger ratio makes both sides at least the target: for 300x100 into 128x128, scale
        // is max(0.427, 1.28) = 1.28, which gives 384x128.
        double scale = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
        // Math.max keeps rounding from leaving a side one pixel short of the target.
        int scaledWidth = Math.max(width, (int) Math.round(image.getWidth() * scale));
        int scaledHeight = Math.max(height, (int) Math.round(image.getHeight() * scale));
        BufferedImage current = image;
        // Halving stops while the image is still at least the final size: 1000x1000 scaled toward
        // 256x256 halves once to 500x500, since a second halving to 250 would fall below 256.
        while (multistep && current.getWidth() / 2 >= scaledWidth && current.getHeight() / 2 >= scaledHeight) {
            current = scale(current, current.getWidth() / 2, current.getHeight() / 2, interp);
        }
        BufferedImage scaled = scale(current, scaledWidth, scaledHeight, interp);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = out.createGraphics();
        // Negative offsets centre the crop: 384x128 into 128x128 draws at -128,0 and keeps scaled
        // columns 128 to 255. With an odd excess, integer division cuts the extra pixel from the
        // right or bottom.
        graphics.drawImage(scaled, -(scaledWidth - width) / 2, -(scaledHeight - height) / 2, null);
        graphics.dispose();
        return out;
    }

    private static BufferedImage scale(BufferedImage image, int width, int height, Interp interp) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = out.createGraphics();
        // Interp only switches between bicubic and bilinear; quality rendering is requested in
        // both cases.
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp == Interp.BICUBIC
                ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return out;
    }

    /**
     * Adds amount times the difference from a 3x3 Gaussian blur to each colour channel.
     */
    public static BufferedImage unsharpMask(BufferedImage image, double amount) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);
                // Alpha is copied as it is; only the colour channels are sharpened.
                int result = argb & 0xFF000000;
                // Shifts 0, 8 and 16 select blue, green and red.
                for (int shift = 0; shift <= 16; shift += 8) {
                    double blur = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            // Coordinates are clamped, so an edge pixel stands in for its missing
                            // neighbours; in a one-row image every dy samples the same row.
                            int sample = image.getRGB(Math.max(0, Math.min(width - 1, x + dx)),
                                    Math.max(0, Math.min(height - 1, y + dy)));
                            // Weights of 1-2-1 in each direction sum to 16, so the blur is a
                            // weighted mean; in a single row this becomes 4/16, 8/16 and 4/16
                            // across.
                            blur += ((sample >> shift) & 0xFF) * (dx == 0 ? 2 : 1) * (dy == 0 ? 2 : 1) / 16.0;
                        }
                    }
                    int value = (argb >> shift) & 0xFF;
                    // For example a value of 128 between neighbours 64 and 0 in one row: blur = 16
                    // + 64 + 0 = 80, and amount 1.0 gives 128 + 48 = 176.
                    result |= clamp(value + amount * (value - blur)) << shift;
                }
                out.setRGB(x, y, result);
            }
        }
        return out;
    }

    /**
     * Contrast around mid-grey and saturation around each pixel's luminance; 1.0 and 1.0 return
     * the image as it is.
     */
    public static BufferedImage adjustColor(BufferedImage image, double contrast, double saturation) {
        if (contrast == 1.0 && saturation == 1.0) {
            // Returns the same object, not a copy, so callers cannot count on a fresh image here.
            return image;
        }
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int red = (argb >> 16) & 0xFF;
                int green = (argb >> 8) & 0xFF;
                int blue = argb & 0xFF;
                // Rec. 601 luma weights; all three channels of the pixel are adjusted around this
                // one value.
                double luminance = 0.299 * red + 0.587 * green + 0.114 * blue;
                out.setRGB(x, y, (argb & 0xFF000000) | adjust(red, luminance, contrast, saturation) << 16
                        | adjust(green, luminance, contrast, saturation) << 8 | adjust(blue, luminance, contrast, saturation));
            }
        }
        return out;
    }

    private static int adjust(int value, double luminance, double contrast, double saturation) {
        // Saturation scales the distance from luminance, then contrast scales the distance from
        // 128: red 192 with contrast 1.5 and saturation 1.0 gives (192 - 128) * 1.5 + 128 = 224,
        // and saturation 0.0 with contrast 1.0 makes every channel equal the luminance.
        return clamp((luminance + (value - luminance) * saturation - 128.0) * contrast + 128.0);
    }

    private static int clamp(double value) {
        // Rounds and then pins to 0..255, so an out-of-range result saturates instead of spilling
        // into the next channel when it is shifted.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
