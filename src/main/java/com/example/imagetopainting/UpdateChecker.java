/*
 * Fetches the newest published version over HTTP in a background task and caches it in
 * latestCached for comparison with the running version from plugin metadata. Only a successful
 * fetch writes the cache, so isOutdated and notifyPlayerIfOutdated report nothing until one of the
 * runAsync methods has finished such a fetch. Player notices read only the cache and make no
 * network call.
 */
package com.example.imagetopainting;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class UpdateChecker {

    private static final int SPIGET_RESOURCE_ID = 127934;
    private final JavaPlugin plugin;
    /**
     * volatile because the async task writes it while other threads read it.
     */
    private volatile String latestCached;

    public UpdateChecker(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void runAsyncAndCacheLatest() {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::fetchLatestQuietly);
    }

    public void runAsyncAndNotifyConsole() {
        final String cur = currentVersion();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            String latest = fetchLatestQuietly();
            if (latest == null) return;
            if (isOutdated(cur)) {
                plugin.getLogger().warning("ImageToPainting " + cur + " is out of date. Latest: " + latest + " (Spigot #" + SPIGET_RESOURCE_ID + ")");
            } else {
                plugin.getLogger().info("ImageToPainting is up to date (" + cur + ").");
            }
        });
    }

    public String getLatestCached() { return latestCached; }

    /**
     * Compares dot-separated segments numerically, treating missing segments as 0, so "1.2"
     * against a latest "1.2.1" is outdated and "1.2.0-SNAPSHOT" equals "1.2". A null cache or
     * current version gives false; if comparing throws, any case-insensitive difference counts as
     * outdated.
     */
    public boolean isOutdated(String current) {
        if (latestCached == null || current == null) return false;
        try {
            String[] cur = current.trim().split("\\.");
            String[] lat = latestCached.trim().split("\\.");
            int n = Math.max(cur.length, lat.length);
            for (int i = 0; i < n; i++) {
                int c = i < cur.length ? parseInt(cur[i]) : 0;
                int l = i < lat.length ? parseInt(lat[i]) : 0;
                if (c < l) return true;
                if (c > l) return false;
            }
            return false;
        } catch (Exception ignored) {
            return !current.equalsIgnoreCase(latestCached);
        }
    }

    public void notifyPlayerIfOutdated(Player p) {
        if (p == null) return;
        try {
            // Notices stay on unless updates.enabled is false; an error while reading the config
            // is ignored and the notice goes ahead.
            if (plugin.getConfig() != null) {
                if (!plugin.getConfig().getBoolean("updates.enabled", true)) return;
            }
        } catch (Throwable ignored) { }
        String latest = getLatestCached();
        if (latest == null) return;
        String cur = currentVersion();
        if (isOutdated(cur)) {
            Ui.warn(p, "A new version is available: " + Ui.white(latest) + Ui.gray(" (current " + cur + ")."));
            Ui.tell(p, Ui.gray("Get it on Spigot: ") + Ui.white("resource #" + SPIGET_RESOURCE_ID));
        }
    }

    private String fetchLatestQuietly() {
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            // The endpoint comes from updates.url, defaulting to Spiget's latest-version endpoint
            // for this resource ID.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(plugin.getConfig().getString("updates.url",
                            "https://api.spiget.org/v2/resources/" + SPIGET_RESOURCE_ID + "/versions/latest")))
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "ImageToPainting/" + currentVersion())
                    .GET().build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Non-2xx responses and blank names return null and leave the cache alone, so an
            // earlier value survives.
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) return null;
            String name = extractVersionFromSpigetJson(resp.body());
            if (name == null || name.isBlank()) return null;
            latestCached = name;
            return name;
        } catch (Exception ex) {
            plugin.getLogger().fine("Update check failed: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Takes the first quoted string after the first "name" key, without a JSON parser:
     * {"id":5,"name":"1.4.0"} gives "1.4.0".
     */
    private String extractVersionFromSpigetJson(String json) {
        if (json == null) return null;
        try {
            int nameIdx = json.indexOf("\"name\"");
            if (nameIdx < 0) return null;
            int colon = json.indexOf(':', nameIdx);
            int openQuote = json.indexOf('"', colon + 1);
            int closeQuote = json.indexOf('"', openQuote + 1);
            if (openQuote < 0 || closeQuote <= openQuote) return null;
            return json.substring(openQuote + 1, closeQuote).trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    private int parseInt(String s) {
        // Strips every non-digit before parsing, so "3-beta" reads as 3; empty or out-of-range
        // input gives 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]","")); } catch (Exception e) { return 0; }
    }

    private String currentVersion() { return plugin.getPluginMeta().getVersion(); }
}
