/*
 * Turns a downloaded or local image into a grid of 128x128 map tiles and shows them in item frames
 * or hands them out as map items, all driven by the /itp command. Heavy work (loading, scaling,
 * sharpening, dithering, writing tile PNGs) runs on async scheduler threads; map creation,
 * charging, frame spawning and registry updates are handed back to the main thread with runTask.
 * The tile PNGs cached per render id are the lasting copy: maps are rebuilt from them on startup,
 * on give and on place. processingTasks keeps two jobs from working on the same render at once,
 * and every charge taken is refunded if the step after it throws.
 */
package com.example.imagetopainting;

import com.example.imagetopainting.model.Region;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class ImageToPainting extends JavaPlugin implements Listener, TabExecutor {
    /**
     * The usage strings are package-visible static constants, so parsePlaceRequest and the command
     * handlers all throw the same text.
     */
    static final String RENDER_USAGE = "Usage: /itp render <name> <URL|file> <width> <height> <fit|fill> [quality]";
    static final String GIVE_USAGE = "Usage: /itp give <name> [full|row <row>|column <column>]";
    static final String PLACE_USAGE = "Usage: /itp place <name> wall OR /itp place <name> air <north|east|south|west> [distance]";
    /**
     * Reach of the block ray trace in planWallGrid; a wall further than this many blocks is
     * treated as not targeted.
     */
    private static final double WALL_TRACE_DISTANCE = 8.0;

    private RenderRegistry registry;
    private EconomyHook economy;
    private UpdateChecker updateChecker;
    /**
     * Keys are "render:<lowercased name>" or "rebuild:<id>"; they are added on the main thread and
     * removed in async finally blocks, so the set must be concurrent.
     */
    private final Set<String> processingTasks = ConcurrentHashMap.newKeySet();
    /**
     * Remembers which deprecated keys have been reported, so each one warns only once per server
     * run even across /itp reload.
     */
    private final Set<String> warnedLegacyConfigKeys = ConcurrentHashMap.newKeySet();

    /**
     * The fields below are defaults that reloadLocal overwrites from config on enable and on every
     * reload.
     */
    private QualityPreset defaultQuality = QualityPreset.HIGH;
    private boolean allowQualitySelection = true;
    private DitherRenderer.Dither highDither = DitherRenderer.Dither.BAYER8;
    private DitherRenderer.Dither photoDither = DitherRenderer.Dither.FS;
    private double configuredSharpenStrength = 0.35;
    private int maxProcessingTimeSeconds = 20;
    private boolean economyEnabled = false;
    private double pricePerMap = 10.0;
    private String currencyName = "money";
    private int maxMosaicWidth = 16;
    private int maxMosaicHeight = 16;
    private int maxTotalTiles = 256;
    private int defaultFrameDistance = 1;
    private MosaicUtil.RenderMode defaultMode = MosaicUtil.RenderMode.FILL;
    private ImageUtil.Limits imageLimits = ImageUtil.Limits.defaults();

    @Override
    public void onEnable() {
        // The data folder and images/ must exist before the upload migration copies into them and
        // before the registry is built on that folder.
        saveDefaultConfig();
        getDataFolder().mkdirs();
        new File(getDataFolder(), "images").mkdirs();
        migrateUploadsDirectory();

        // The registry is created before reloadLocal because the command handlers and the delayed
        // restore task all read it.
        registry = new RenderRegistry(getDataFolder(), getLogger());
        economy = new EconomyHook();
        economy.init();
        reloadLocal();

        getServer().getPluginManager().registerEvents(this, this);
        Objects.requireNonNull(getCommand("itp")).setExecutor(this);
        Objects.requireNonNull(getCommand("itp")).setTabCompleter(this);
        // Delayed by 40 ticks so map restoration starts after worlds are loaded and the server has
        // finished enabling.
        getServer().getScheduler().runTaskLater(this, this::restoreMapsFromCacheAsync, 40L);

        updateChecker = new UpdateChecker(this);
        updateChecker.runAsyncAndCacheLatest();
        updateChecker.runAsyncAndNotifyConsole();
    }

    @Override
    public void onDisable() {
        // registry stays null if onEnable failed before creating it, so this guard keeps shutdown
        // from throwing.
        if (registry != null) {
            registry.save();
        }
    }

    /**
     * Reads every tunable setting, trying the current key first and falling back to a legacy key,
     * then clamps the values to safe ranges.
     */
    private void reloadLocal() {
        reloadConfig();
        warnLegacyConfigKeys();
        defaultQuality = QualityPreset.parse(getConfig().getString("default-quality", "high"), QualityPreset.HIGH);
        allowQualitySelection = getConfig().getBoolean("quality.allow-player-selection", true);
        highDither = parseDither(getConfig().getString("quality.high-dithering",
                getConfig().getString("quality.dither", "ordered")), DitherRenderer.Dither.BAYER8);
        photoDither = parseDither(getConfig().getString("quality.photo-dithering", "floyd-steinberg"), DitherRenderer.Dither.FS);
        // Sharpening is clamped to 0..1, so a configured 1.5 becomes 1.0 and -0.2 becomes 0.0.
        configuredSharpenStrength = Math.max(0.0, Math.min(1.0,
                getConfig().getDouble("quality.sharpening-strength", getConfig().getDouble("quality.sharpen_amount", 0.35))));
        // The legacy on/off switch only applies when the new strength key is missing; a present
        // sharpening-strength always wins over sharpen_enabled: false.
        if (!getConfig().contains("quality.sharpening-strength") && getConfig().contains("quality.sharpen_enabled")
                && !getConfig().getBoolean("quality.sharpen_enabled", true)) {
            configuredSharpenStrength = 0.0;
        }
        maxProcessingTimeSeconds = Math.max(1, getConfig().getInt("quality.max-processing-time-seconds", 20));
        economyEnabled = getConfig().getBoolean("economy.enabled", false);
        pricePerMap = Math.max(0.0, getConfig().getDouble("economy.price_per_map", 10.0));
        currencyName = getConfig().getString("economy.currency_name", "money");
        maxMosaicWidth = getConfig().getInt("limits.max_mosaic_width",
                getConfig().getInt("limits.max_width", 16));
        maxMosaicHeight = getConfig().getInt("limits.max_mosaic_height",
                getConfig().getInt("limits.max_height", 16));
        // When no total-tile limit is set, it defaults to the product of the width and height
        // limits, for example 16 * 16 = 256.
        maxTotalTiles = getConfig().getInt("limits.max_total_tiles", maxMosaicWidth * maxMosaicHeight);
        defaultFrameDistance = Math.max(1, getConfig().getInt("render.default_frame_distance", 1));
        defaultMode = MosaicUtil.RenderMode.parse(getConfig().getString("render.mode", "fill"), MosaicUtil.RenderMode.FILL);
        // Timeouts are configured in seconds and converted to milliseconds with a floor of 1000,
        // so a value of 0 still gives a one-second timeout; byte, pixel and side limits also have
        // floors.
        imageLimits = new ImageUtil.Limits(
                Math.max(1000, getConfig().getInt("limits.connect_timeout_seconds", 10) * 1000),
                Math.max(1000, getConfig().getInt("limits.read_timeout_seconds",
                        getConfig().getInt("limits.download_timeout_seconds", 20)) * 1000),
                Math.max(0, getConfig().getInt("limits.redirect_limit", 4)),
                Math.max(1024L, getConfig().getLong("limits.max_download_bytes", 10L * 1024L * 1024L)),
                Math.max(16_384L, getConfig().getLong("limits.max_decoded_pixels", 16L * 1024L * 1024L)),
                Math.max(128, getConfig().getInt("limits.max_source_width", 8192)),
                Math.max(128, getConfig().getInt("limits.max_source_height", 8192)),
                getConfig().getBoolean("limits.allow_private_network_urls", false),
                ImageUtil.normalizeContentTypes(getConfig().getStringList("limits.allowed_content_types")));
    }

    /**
     * Each call reports one deprecated key together with what replaces it and whether it is still
     * read.
     */
    private void warnLegacyConfigKeys() {
        warnLegacyConfigKey("quality.dither", "quality.high-dithering", "still used as a fallback for the high quality preset.");
        warnLegacyConfigKey("quality.sharpen_amount", "quality.sharpening-strength", "still used as a fallback.");
        warnLegacyConfigKey("quality.sharpen_enabled", "quality.sharpening-strength",
                "honored only when the replacement key is absent; set sharpening-strength to 0 to disable sharpening.");
        warnLegacyConfigKey("quality.interpolation", "default-quality / quality presets",
                "no longer read because interpolation is controlled by the selected preset.");
        warnLegacyConfigKey("quality.multistep", "default-quality / quality presets",
                "no longer read because multistep scaling is controlled by the selected preset.");
        warnLegacyConfigKey("limits.max_width", "limits.max_mosaic_width", "still used as a fallback.");
        warnLegacyConfigKey("limits.max_height", "limits.max_mosaic_height", "still used as a fallback.");
        warnLegacyConfigKey("limits.download_timeout_seconds", "limits.read_timeout_seconds", "still used as a fallback.");
    }

    private void warnLegacyConfigKey(String key, String replacement, String note) {
        // add returns false for a key already in the set, so the warning is logged only the first
        // time the key is seen.
        if (getConfig().contains(key) && warnedLegacyConfigKeys.add(key)) {
            getLogger().warning("Deprecated config key '" + key + "' is present; use '" + replacement + "' instead. " + note);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments or "help" shows help: players get a paged view, where a non-numeric page
        // number ends in the error message, and console senders get three plain lines.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (sender instanceof Player player) {
                try {
                    Ui.help(player, args.length >= 2 ? MosaicUtil.parsePositiveInt(args[1], "Help page") : 1);
                } catch (IllegalArgumentException exception) {
                    Ui.err(sender, exception.getMessage());
                }
            } else {
                sender.sendMessage("/itp render <name> <URL|file> <width> <height> <fit|fill> [quality]");
                sender.sendMessage("/itp place <name> wall | /itp place <name> air <north|south|east|west> [distance]");
                sender.sendMessage("/itp list | info <name> | give <name> | rename <name> <new-name> | delete <name> | reload");
            }
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // Handlers report user mistakes by throwing IllegalArgumentException, whose message is
        // shown as is; any other exception is shown with an "Error:" prefix and logged with its
        // stack trace.
        try {
            return switch (sub) {
                case "reload" -> doReload(sender);
                case "list" -> doList(sender);
                case "info" -> doInfo(sender, args);
                case "delete" -> doDelete(sender, args);
                // requirePlayer throws IllegalArgumentException for a console sender, so
                // player-only subcommands reply "Players only." through the catch below.
                case "render" -> doRender(requirePlayer(sender), args);
                case "give" -> doGive(requirePlayer(sender), args);
                case "place" -> doPlace(requirePlayer(sender), args);
                case "frame" -> doFrame(requirePlayer(sender), args);
                case "rebuild" -> doRebuild(requirePlayer(sender), args);
                case "quality" -> doQuality(requirePlayer(sender), args);
                case "rename" -> doRename(sender, args);
                default -> {
                    if (sender instanceof Player player) {
                        Ui.help(player, 1);
                    } else {
                        sender.sendMessage("Unknown /itp subcommand.");
                    }
                    yield true;
                }
            };
        } catch (IllegalArgumentException exception) {
            Ui.err(sender, exception.getMessage());
            return true;
        } catch (Exception exception) {
            Ui.err(sender, "Error: " + exception.getMessage());
            getLogger().log(Level.SEVERE, "Unhandled /itp command exception", exception);
            return true;
        }
    }

    /**
     * Besides reloading config values, this re-checks the economy provider, starts a new update
     * checker and runs the upload migration again.
     */
    private boolean doReload(CommandSender sender) {
        requirePermission(sender, "imagetopainting.reload");
        reloadLocal();
        economy.init();
        updateChecker = new UpdateChecker(this);
        updateChecker.runAsyncAndCacheLatest();
        updateChecker.runAsyncAndNotifyConsole();
        migrateUploadsDirectory();
        Ui.ok(sender, "Configuration reloaded.");
        return true;
    }

    private boolean doList(CommandSender sender) {
        requirePermission(sender, "imagetopainting.list");
        // An empty registry gets a warning instead of an empty header.
        if (registry.all().isEmpty()) {
            Ui.warn(sender, "No stored renders.");
            return true;
        }
        Ui.tell(sender, Ui.white("Stored renders (" + registry.all().size() + "):"));
        for (RenderRegistry.Entry entry : registry.all()) {
            Ui.tell(sender, Ui.yellow(" - ") + Ui.white(entry.displayName())
                    + Ui.gray("  " + entry.width + "x" + entry.height + " " + entry.mode + "  ")
                    + Ui.gray(entry.qualityPreset + "  ") + Ui.blue(entry.source));
        }
        return true;
    }

    private boolean doInfo(CommandSender sender, String[] args) {
        requirePermission(sender, "imagetopainting.list");
        if (args.length < 2) {
            throw new IllegalArgumentException("Usage: /itp info <name>");
        }
        // requireEntry throws for an unknown name, so the lines below always have an entry to
        // show.
        RenderRegistry.Entry entry = requireEntry(args[1]);
        Ui.tell(sender, Ui.white("Render " + entry.displayName()));
        Ui.tell(sender, Ui.gray("Source: ") + Ui.blue(entry.source));
        Ui.tell(sender, Ui.gray("Size: ") + Ui.white(entry.width + "x" + entry.height + " " + entry.mode));
        Ui.tell(sender, Ui.gray("Quality: ") + Ui.white(entry.qualityPreset));
        Ui.tell(sender, Ui.gray("Maps: ") + Ui.white(String.valueOf(entry.mapIds.size())));
        if (!entry.aliases.isEmpty()) {
            Ui.tell(sender, Ui.gray("Compatibility aliases: ") + Ui.white(String.join(", ", entry.aliases)));
        }
        if (entry.placement != null) {
            Ui.tell(sender, Ui.gray("Placement: ") + Ui.white(entry.placement.world + " "
                    + entry.placement.originX + "," + entry.placement.originY + "," + entry.placement.originZ
                    + " " + entry.placement.face));
        }
        return true;
    }

    private boolean doDelete(CommandSender sender, String[] args) {
        requirePermission(sender, "imagetopainting.delete");
        if (args.length < 2) {
            throw new IllegalArgumentException("Usage: /itp delete <name>");
        }
        // The entry is resolved first so its display name is still available after deletion
        // removes it.
        RenderRegistry.Entry entry = requireEntry(args[1]);
        if (registry.deleteEntry(args[1])) {
            Ui.ok(sender, "Deleted render " + Ui.white(entry.displayName()) + ".");
        } else {
            Ui.err(sender, "No render " + Ui.white(args[1]) + ".");
        }
        return true;
    }

    private boolean doRename(CommandSender sender, String[] args) {
        requirePermission(sender, "imagetopainting.rename");
        if (args.length < 3) {
            throw new IllegalArgumentException("Usage: /itp rename <current-name> <new-name>");
        }
        // registry.rename both checks and applies the new name, throwing IllegalArgumentException
        // if it is rejected, which onCommand shows to the sender.
        RenderRegistry.Entry entry = registry.rename(args[1], args[2]);
        Ui.ok(sender, "Renamed render to " + Ui.white(entry.displayName()) + ".");
        return true;
    }

    /**
     * Validates everything on the main thread before any async work, so bad names, sizes or
     * quality requests fail fast without starting a download.
     */
    private boolean doRender(Player player, String[] args) {
        requirePermission(player, "imagetopainting.render");
        if (args.length < 6) {
            throw new IllegalArgumentException(RENDER_USAGE);
        }
        String name = RenderRegistry.validateRenderName(args[1]);
        registry.validateNewName(name);
        String source = args[2];
        int requestedWidth = MosaicUtil.parsePositiveInt(args[3], "Width");
        int requestedHeight = MosaicUtil.parsePositiveInt(args[4], "Height");
        MosaicUtil.RenderMode mode = MosaicUtil.RenderMode.parse(args[5], defaultMode);
        QualityPreset preset = parseRequestedQuality(player, args.length >= 7 ? args[6] : null);
        // The size is checked against the requested grid; in FIT mode prepareMosaic may later
        // change the grid.
        MosaicUtil.validateMosaicSize(requestedWidth, requestedHeight, maxMosaicWidth, maxMosaicHeight, maxTotalTiles);

        // The key is lowercased so "Logo" and "logo" count as the same pending render.
        String taskKey = "render:" + name.toLowerCase(Locale.ROOT);
        if (!processingTasks.add(taskKey)) {
            Ui.warn(player, "That render is already processing.");
            return true;
        }
        Ui.tell(player, Ui.blue("Validating and processing image with " + preset.key() + " quality..."));

        // Loading and image processing run off the main thread; the render id is reserved and the
        // tiles are written to its cache folder there too, before finishRender is scheduled on the
        // main thread.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                ImageUtil.LoadedImage image = ImageUtil.load(source, getDataFolder(), imageLimits);
                PreparedMosaic mosaic = prepareMosaic(image.image(), requestedWidth, requestedHeight, mode, preset);
                int renderId = registry.reserveId();
                writeTiles(registry.renderCacheFolder(renderId), mosaic.tiles());
                getServer().getScheduler().runTask(this, () -> finishRender(player, image, renderId, name,
                        requestedWidth, requestedHeight, mode, preset, mosaic));
            } catch (Exception exception) {
                getServer().getScheduler().runTask(this, () -> Ui.err(player, "Render failed: " + exception.getMessage()));
            } finally {
                // The key is released when the async part ends, which is before the scheduled
                // finishRender runs.
                processingTasks.remove(taskKey);
            }
        });
        return true;
    }

    /**
     * Runs on the main thread once the tiles are on disk; it charges, creates maps and records the
     * render, and removes the cached tiles if any of these does not happen.
     */
    private void finishRender(Player player, ImageUtil.LoadedImage image, int renderId, String name,
                              int requestedWidth, int requestedHeight, MosaicUtil.RenderMode mode,
                              QualityPreset preset, PreparedMosaic mosaic) {
        if (!player.isOnline()) {
            deleteQuietly(registry.renderCacheFolder(renderId));
            return;
        }
        int width = mosaic.width();
        int height = mosaic.height();
        // The charge uses the final grid after FIT adjustment, so a 4x4 request reduced to 4x2
        // costs 8 tiles, not 16.
        EconomyHook.Charge charge = chargeIfNeeded(player, width * height);
        if (!charge.allowed()) {
            deleteQuietly(registry.renderCacheFolder(renderId));
            return;
        }
        try {
            // An empty list of existing ids makes createOrUpdateMaps create one new map for every
            // tile.
            List<Integer> mapIds = createOrUpdateMaps(player.getWorld(), List.of(), mosaic.tiles());
            RenderRegistry.Entry entry = registry.createRender(renderId, image, width, height, mode, mapIds, name,
                    preset, qualityKey(preset));
            if (charge.charged()) {
                Ui.ok(player, "Charged " + Ui.yellow(String.format(Locale.US, "%.2f", charge.amount()))
                        + " " + currencyName + ".");
            }
            if (mosaic.adjusted()) {
                Ui.tell(player, Ui.gray("FIT adjusted the requested " + requestedWidth + "x" + requestedHeight
                        + " mosaic to " + width + "x" + height + " to preserve the image aspect ratio."));
            }
            Ui.ok(player, "Created render " + Ui.white(entry.displayName()) + Ui.gray(" ("
                    + width + "x" + height + ", " + mode.storageName() + ", " + preset.key() + ")."));
        } catch (Exception exception) {
            // Creating the maps or the registry entry failed after money was taken, so the charge
            // is returned and the orphaned tile cache removed.
            charge.refund();
            deleteQuietly(registry.renderCacheFolder(renderId));
            Ui.err(player, "Map creation failed: " + exception.getMessage());
            getLogger().log(Level.WARNING, "Map creation failed", exception);
        }
    }

    /**
     * Width and height are only replaced when both are given, and the mode only when the fifth
     * argument is present; otherwise the stored values are reused.
     */
    private boolean doRebuild(Player player, String[] args) {
        requirePermission(player, "imagetopainting.rebuild");
        if (args.length < 2) {
            throw new IllegalArgumentException("Usage: /itp rebuild <name> [width height [fit|fill]]");
        }
        RenderRegistry.Entry entry = requireEntry(args[1]);
        int width = entry.width;
        int height = entry.height;
        MosaicUtil.RenderMode mode = MosaicUtil.RenderMode.parse(entry.mode, defaultMode);
        QualityPreset preset = QualityPreset.parse(entry.qualityPreset, defaultQuality);
        if (args.length >= 4) {
            width = MosaicUtil.parsePositiveInt(args[2], "Width");
            height = MosaicUtil.parsePositiveInt(args[3], "Height");
        }
        if (args.length >= 5) {
            mode = MosaicUtil.RenderMode.parse(args[4], mode);
        }
        MosaicUtil.validateMosaicSize(width, height, maxMosaicWidth, maxMosaicHeight, maxTotalTiles);
        // Shares the "rebuild:<id>" key with doQuality, so a rebuild and a quality change on the
        // same render exclude each other.
        String taskKey = "rebuild:" + entry.id;
        if (!processingTasks.add(taskKey)) {
            Ui.warn(player, "Render " + entry.displayName() + " is already processing.");
            return true;
        }
        int targetWidth = width;
        int targetHeight = height;
        MosaicUtil.RenderMode targetMode = mode;
        QualityPreset targetPreset = preset;
        // New tiles go into a uniquely named pending folder, so the live cache stays intact until
        // finishRebuild has updated the maps.
        File pendingFolder = registry.pendingFolder("rebuild-" + entry.id + "-" + UUID.randomUUID());
        Ui.tell(player, Ui.blue("Rebuilding render " + entry.displayName() + " with " + targetPreset.key() + " quality..."));
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                ImageUtil.LoadedImage image = ImageUtil.load(entry.source, getDataFolder(), imageLimits);
                PreparedMosaic mosaic = prepareMosaic(image.image(), targetWidth, targetHeight, targetMode, targetPreset);
                writeTiles(pendingFolder, mosaic.tiles());
                getServer().getScheduler().runTask(this, () -> finishRebuild(player, entry.id, image,
                        targetWidth, targetHeight, targetMode, targetPreset, mosaic, pendingFolder));
            } catch (Exception exception) {
                deleteQuietly(pendingFolder);
                getServer().getScheduler().runTask(this, () -> Ui.err(player, "Rebuild failed: " + exception.getMessage()));
            } finally {
                processingTasks.remove(taskKey);
            }
        });
        return true;
    }

    /**
     * Shared by rebuild and quality changes; it reuses the render's existing map ids, so frames
     * and items already holding those maps show the new image.
     */
    private void finishRebuild(Player player, int renderId, ImageUtil.LoadedImage image,
                               int requestedWidth, int requestedHeight, MosaicUtil.RenderMode mode,
                               QualityPreset preset, PreparedMosaic mosaic, File pendingFolder) {
        // The render is looked up again by id because it may have been deleted while the async
        // work ran.
        RenderRegistry.Entry entry = registry.byId(renderId);
        if (entry == null) {
            deleteQuietly(pendingFolder);
            Ui.err(player, "Render " + renderId + " no longer exists.");
            return;
        }
        try {
            // Maps are updated first; only if that succeeds is the pending folder swapped in as
            // the cache and the registry updated, so a failure here leaves the old cache and entry
            // in place.
            List<Integer> mapIds = createOrUpdateMaps(player.getWorld(), entry.mapIds, mosaic.tiles());
            replaceDirectory(pendingFolder, registry.renderCacheFolder(renderId));
            registry.updateRender(renderId, mosaic.width(), mosaic.height(), mode, mapIds, image.contentHash(),
                    preset, qualityKey(preset));
            // The FIT note is shown only when the grid actually differs from the one requested;
            // doQuality requests the stored size, so it usually stays silent.
            if (mosaic.adjusted() && (mosaic.width() != requestedWidth || mosaic.height() != requestedHeight)) {
                Ui.tell(player, Ui.gray("FIT adjusted the requested " + requestedWidth + "x" + requestedHeight
                        + " mosaic to " + mosaic.width() + "x" + mosaic.height() + "."));
            }
            Ui.ok(player, "Rebuilt render " + Ui.white(entry.displayName()) + Ui.gray(" ("
                    + mosaic.width() + "x" + mosaic.height() + ", " + mode.storageName() + ", " + preset.key() + ")."));
        } catch (Exception exception) {
            deleteQuietly(pendingFolder);
            Ui.err(player, "Rebuild failed during map update: " + exception.getMessage());
            getLogger().log(Level.WARNING, "Rebuild map update failed", exception);
        }
    }

    /**
     * Resolves the requested region into one map item per tile, charges for the tile count, then
     * delivers, dropping whatever does not fit in the inventory.
     */
    private boolean doGive(Player player, String[] args) throws IOException {
        requirePermission(player, "imagetopainting.give");
        if (args.length < 2) {
            throw new IllegalArgumentException(GIVE_USAGE);
        }
        RenderRegistry.Entry entry = requireEntry(args[1]);
        ensureComplete(entry);
        // parseGiveRegion returns 1-based inclusive bounds; the loops subtract 1 to get 0-based
        // rows and columns.
        Region region = MosaicUtil.parseGiveRegion(args, 2, entry.width, entry.height, entry.displayName());
        int tileCount = region.tileCount();
        List<ItemStack> items = new ArrayList<>(tileCount);
        for (int row = region.y1() - 1; row <= region.y2() - 1; row++) {
            for (int column = region.x1() - 1; column <= region.x2() - 1; column++) {
                int tileIndex = MosaicUtil.rowMajorIndex(column, row, entry.width);
                // Each tile's map is made sure to exist and bound before charging, so a map
                // missing from the registry is created even if the charge is then refused.
                items.add(mapItem(ensureMapForTile(entry, tileIndex, player.getWorld())));
            }
        }
        EconomyHook.Charge charge = chargeIfNeeded(player, tileCount);
        if (!charge.allowed()) {
            return true;
        }
        try {
            // addItem returns the stacks it could not store; their amounts are counted and dropped
            // at the player's feet. With 6 tiles and room for 4, delivered is 4 and dropped is 2.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(items.toArray(new ItemStack[0]));
            int dropped = 0;
            for (ItemStack stack : leftover.values()) {
                dropped += stack.getAmount();
                dropAtFeet(player, stack);
            }
            int delivered = tileCount - dropped;
            if (charge.charged()) {
                Ui.ok(player, "Charged " + Ui.yellow(String.format(Locale.US, "%.2f", charge.amount()))
                        + " " + currencyName + ".");
            }
            if (dropped > 0) {
                Ui.ok(player, "Gave " + delivered + " map tiles and dropped " + dropped + " at your feet.");
            } else {
                Ui.ok(player, "Gave " + delivered + " map tiles from " + Ui.white(entry.displayName()) + ".");
            }
            return true;
        } catch (Exception exception) {
            // Any failure after charging refunds and then rethrows as IOException, which onCommand
            // reports with the "Error:" prefix.
            charge.refund();
            throw new IOException("Delivery failed: " + exception.getMessage(), exception);
        }
    }

    /**
     * Spawns a new grid of fixed frames in open air; it may show only the top-left part of the
     * render, up to the stored size.
     */
    private boolean doFrame(Player player, String[] args) throws IOException {
        requirePermission(player, "imagetopainting.frame");
        if (args.length < 3) {
            throw new IllegalArgumentException("Usage: /itp frame <name> <north|east|south|west> [distance]");
        }
        RenderRegistry.Entry entry = requireEntry(args[1]);
        ensureComplete(entry);
        BlockFace face = parseFace(args[2]);
        int width = entry.width;
        int height = entry.height;
        int distance = defaultFrameDistance;
        // Six arguments give width, height and distance, four give distance only; with five
        // arguments the extra value is not read.
        if (args.length >= 6) {
            width = MosaicUtil.parsePositiveInt(args[3], "Width");
            height = MosaicUtil.parsePositiveInt(args[4], "Height");
            distance = MosaicUtil.parsePositiveInt(args[5], "Distance");
        } else if (args.length == 4) {
            distance = MosaicUtil.parsePositiveInt(args[3], "Distance");
        }
        if (width > entry.width || height > entry.height) {
            throw new IllegalArgumentException("Requested frame area exceeds stored render size "
                    + entry.width + "x" + entry.height + ".");
        }
        // CREATE_ONLY refuses any cell that already has a frame facing this way, so this command
        // never reuses frames.
        FramePlan plan = planAirGrid(player, face, distance, width, height, PlanMode.CREATE_ONLY);
        EconomyHook.Charge charge = chargeIfNeeded(player, width * height);
        if (!charge.allowed()) {
            return true;
        }
        List<ItemFrame> frames = new ArrayList<>();
        try {
            frames.addAll(ensureFrames(player, plan));
            // plan.slots is in row-major order from the top-left, and width is passed as the
            // display width so each slot maps onto the matching tile of the larger source grid.
            applyToSlots(entry, plan.slots, width);
            registry.updatePlacement(entry.id, plan.origin.getWorld(), plan.origin.getX(), plan.origin.getY(),
                    plan.origin.getZ(), face, frameIds(plan.slots));
            if (charge.charged()) {
                Ui.ok(player, "Charged " + Ui.yellow(String.format(Locale.US, "%.2f", charge.amount()))
                        + " " + currencyName + ".");
            }
            Ui.ok(player, "Placed " + (width * height) + " fixed frame(s) for render "
                    + Ui.white(entry.displayName()) + ".");
        } catch (Exception exception) {
            charge.refund();
            // Only frames spawned by this call are in the list, so rollback never removes frames
            // that existed before.
            for (ItemFrame frame : frames) {
                if (!frame.isDead()) {
                    frame.remove();
                }
            }
            Ui.err(player, "Frame placement failed and was rolled back: " + exception.getMessage());
            getLogger().log(Level.WARNING, "Frame placement failed", exception);
        }
        return true;
    }

    /**
     * Places the full render in one of three ways: against the targeted wall, in the air in a
     * chosen direction, or, with no mode argument, at its saved placement.
     */
    private boolean doPlace(Player player, String[] args) throws IOException {
        requirePermission(player, "imagetopainting.place");
        if (args.length < 2) {
            throw new IllegalArgumentException(PLACE_USAGE);
        }
        RenderRegistry.Entry entry = requireEntry(args[1]);
        ensureComplete(entry);

        PlaceMode mode = PlaceMode.SAVED;
        FramePlan plan;
        if (args.length >= 3) {
            PlaceRequest request = parsePlaceRequest(args, defaultFrameDistance);
            mode = request.mode();
            // parsePlaceRequest only returns WALL or AIR, so the SAVED branch just throws the
            // usage text.
            plan = switch (request.mode()) {
                // CREATE_OR_USE spawns frames where none exist and reuses frames already facing
                // the same way, so placing again over the same grid updates it in place.
                case WALL -> planWallGrid(player, entry.width, entry.height, PlanMode.CREATE_OR_USE);
                case AIR -> planAirGrid(player, request.face(), request.distance(), entry.width, entry.height, PlanMode.CREATE_OR_USE);
                case SAVED -> throw new IllegalArgumentException(PLACE_USAGE);
            };
        } else if (entry.placement != null) {
            plan = planFromPlacement(player.getWorld(), entry, PlanMode.CREATE_OR_USE);
        } else {
            throw new IllegalArgumentException(PLACE_USAGE);
        }

        // Charged for the whole render, entry.tileCount(), whether or not frames were reused.
        EconomyHook.Charge charge = chargeIfNeeded(player, entry.tileCount());
        if (!charge.allowed()) {
            return true;
        }
        List<ItemFrame> frames = new ArrayList<>();
        try {
            frames.addAll(ensureFrames(player, plan));
            applyToSlots(entry, plan.slots, entry.width);
            registry.updatePlacement(entry.id, plan.origin.getWorld(), plan.origin.getX(), plan.origin.getY(),
                    plan.origin.getZ(), plan.face, frameIds(plan.slots));
            if (charge.charged()) {
                Ui.ok(player, "Charged " + Ui.yellow(String.format(Locale.US, "%.2f", charge.amount()))
                        + " " + currencyName + ".");
            }
            String facingPhrase = switch (mode) {
                case WALL -> "against a wall facing ";
                case AIR -> "in open air facing ";
                case SAVED -> "at its saved placement facing ";
            };
            Ui.ok(player, "Placed render " + Ui.white(entry.displayName()) + " ("
                    + entry.width + "x" + entry.height + ") " + facingPhrase
                    + plan.face.name().toLowerCase(Locale.ROOT) + ".");
        } catch (Exception exception) {
            charge.refund();
            for (ItemFrame frame : frames) {
                if (!frame.isDead()) {
                    frame.remove();
                }
            }
            Ui.err(player, "Place failed: " + exception.getMessage());
        }
        return true;
    }

    /**
     * Reprocesses a render at its stored size and mode with a different preset, following the same
     * async-then-finishRebuild path as doRebuild.
     */
    private boolean doQuality(Player player, String[] args) {
        requirePermission(player, "imagetopainting.quality");
        if (args.length < 3) {
            throw new IllegalArgumentException("Usage: /itp quality <name> <fast|balanced|high|photo>");
        }
        RenderRegistry.Entry entry = requireEntry(args[1]);
        QualityPreset preset = parseRequestedQuality(player, args[2]);
        MosaicUtil.RenderMode mode = MosaicUtil.RenderMode.parse(entry.mode, defaultMode);
        String taskKey = "rebuild:" + entry.id;
        if (!processingTasks.add(taskKey)) {
            Ui.warn(player, "Render " + entry.displayName() + " is already processing.");
            return true;
        }
        File pendingFolder = registry.pendingFolder("quality-" + entry.id + "-" + UUID.randomUUID());
        Ui.tell(player, Ui.blue("Reprocessing render " + entry.displayName() + " with " + preset.key() + " quality..."));
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                ImageUtil.LoadedImage image = ImageUtil.load(entry.source, getDataFolder(), imageLimits);
                // The stored width and height are passed as the requested size, so a FIT render is
                // refit from the source image at that size.
                PreparedMosaic mosaic = prepareMosaic(image.image(), entry.width, entry.height, mode, preset);
                writeTiles(pendingFolder, mosaic.tiles());
                getServer().getScheduler().runTask(this, () -> finishRebuild(player, entry.id, image,
                        entry.width, entry.height, mode, preset, mosaic, pendingFolder));
            } catch (Exception exception) {
                deleteQuietly(pendingFolder);
                getServer().getScheduler().runTask(this, () -> Ui.err(player, "Quality rebuild failed: " + exception.getMessage()));
            } finally {
                processingTasks.remove(taskKey);
            }
        });
        return true;
    }

    /**
     * Pipeline: optional FIT grid choice, cover-scale to the grid's pixel size, optional unsharp
     * mask, color adjustment, dithering to map colors, then cutting into tiles.
     */
    private PreparedMosaic prepareMosaic(BufferedImage image, int requestedWidth, int requestedHeight,
                                         MosaicUtil.RenderMode mode, QualityPreset preset) {
        long startedAt = System.nanoTime();
        int width = requestedWidth;
        int height = requestedHeight;
        boolean adjusted = false;
        // Only FIT may change the grid; FILL keeps the requested tile counts.
        if (mode == MosaicUtil.RenderMode.FIT) {
            MosaicUtil.FitGrid grid = MosaicUtil.chooseFitGrid(image.getWidth(), image.getHeight(), requestedWidth, requestedHeight);
            width = grid.width();
            height = grid.height();
            adjusted = width != requestedWidth || height != requestedHeight;
        }
        QualitySettings settings = qualitySettings(preset);
        // Each map tile is 128x128 pixels, so a 3x2 grid is scaled to 384x256 before being split.
        BufferedImage prepared = ImageUtil.cover(image, width * 128, height * 128,
                settings.interpolation(), settings.multistep());
        if (settings.sharpenAmount() > 0.0) {
            prepared = ImageUtil.unsharpMask(prepared, settings.sharpenAmount());
        }
        prepared = ImageUtil.adjustColor(prepared, settings.contrast(), settings.saturation());
        prepared = DitherRenderer.toMapTile(prepared, settings.dither());
        // The time limit is only used to log slow jobs; processing is not stopped when it is
        // exceeded.
        long elapsedSeconds = (System.nanoTime() - startedAt) / 1_000_000_000L;
        if (elapsedSeconds > maxProcessingTimeSeconds) {
            getLogger().info("Image preprocessing took " + elapsedSeconds + " seconds for "
                    + width + "x" + height + " at " + preset.key() + " quality.");
        }
        return new PreparedMosaic(MosaicUtil.extractTiles(prepared, width, height), width, height, adjusted);
    }

    /**
     * Tiles in row-major order, the final grid size and whether FIT changed it from the request.
     */
    private record PreparedMosaic(List<BufferedImage> tiles, int width, int height, boolean adjusted) {
    }

    private record QualitySettings(
            ImageUtil.Interp interpolation,
            boolean multistep,
            double sharpenAmount,
            DitherRenderer.Dither dither,
            double contrast,
            double saturation) {
    }

    /**
     * Maps each preset to its processing settings; only HIGH and PHOTO read the configured
     * sharpening and dither choices.
     */
    private QualitySettings qualitySettings(QualityPreset preset) {
        return switch (preset) {
            case FAST -> new QualitySettings(ImageUtil.Interp.BILINEAR, false, 0.0,
                    DitherRenderer.Dither.NONE, 1.0, 1.0);
            case BALANCED -> new QualitySettings(ImageUtil.Interp.BICUBIC, true, 0.0,
                    DitherRenderer.Dither.BAYER8, 1.0, 1.0);
            case HIGH -> new QualitySettings(ImageUtil.Interp.BICUBIC, true, configuredSharpenStrength,
                    highDither, 1.0, 1.0);
            // PHOTO caps sharpening at 0.25 (a configured 0.35 gives 0.25) and raises contrast by
            // 6% and saturation by 8%.
            case PHOTO -> new QualitySettings(ImageUtil.Interp.BICUBIC, true,
                    Math.min(configuredSharpenStrength, 0.25), photoDither, 1.06, 1.08);
        };
    }

    /**
     * A missing or blank value gives the default preset and is always allowed; an explicit choice
     * is refused when player selection is off, unless the player has the admin permission.
     */
    private QualityPreset parseRequestedQuality(Player player, String value) {
        QualityPreset preset = QualityPreset.parse(value, defaultQuality);
        if (value != null && !value.isBlank() && !allowQualitySelection
                && !player.hasPermission("imagetopainting.admin")) {
            throw new IllegalArgumentException("Player-selected quality presets are disabled by config.");
        }
        return preset;
    }

    /**
     * Accepts several spellings for each algorithm, case-insensitive; anything unrecognised falls
     * back to the given default instead of failing.
     */
    private DitherRenderer.Dither parseDither(String value, DitherRenderer.Dither fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "none", "off" -> DitherRenderer.Dither.NONE;
            case "fs", "floyd", "floyd-steinberg", "floyd_steinberg" -> DitherRenderer.Dither.FS;
            case "ordered", "bayer", "bayer8" -> DitherRenderer.Dither.BAYER8;
            default -> fallback;
        };
    }

    private void dropAtFeet(Player player, ItemStack stack) {
        // The consumer runs before the item is added to the world, so it is configured before
        // anyone can pick it up.
        player.getWorld().dropItem(player.getLocation(), stack, item -> configureDroppedMap(player, item));
    }

    private void configureDroppedMap(Player player, Item item) {
        // Zero velocity keeps the map where it is dropped, the pickup delay is 20 ticks, and
        // setting the owner keeps other entities from picking it up.
        item.setVelocity(new Vector(0, 0, 0));
        item.setPickupDelay(20);
        item.setOwner(player.getUniqueId());
        item.setCanMobPickup(false);
    }

    /**
     * Returns a new list sized exactly to the tile count. Extra ids are trimmed and missing ones
     * are padded with -1. Only ids of 0 or more are looked up, as map ids start at 0. Any id that
     * is absent or unresolvable gets a fresh map in the given world. The caller's list is not
     * modified.
     */
    private List<Integer> createOrUpdateMaps(World world, List<Integer> existingIds, List<BufferedImage> tiles) {
        List<Integer> ids = new ArrayList<>(existingIds);
        while (ids.size() < tiles.size()) {
            ids.add(-1);
        }
        if (ids.size() > tiles.size()) {
            // Copies the sublist, so the trimmed list does not stay a view over the longer one.
            ids = new ArrayList<>(ids.subList(0, tiles.size()));
        }
        for (int index = 0; index < tiles.size(); index++) {
            MapView view = ids.get(index) >= 0 ? Bukkit.getMap(ids.get(index)) : null;
            if (view == null) {
                view = Bukkit.createMap(world);
                ids.set(index, view.getId());
            }
            // Every tile is rebound, including ones whose map already existed, so reused maps show
            // the new pixels.
            bindRenderer(view, tiles.get(index));
        }
        return ids;
    }

    /**
     * Returns the map for one tile, creating and recording a new one if the stored id is missing
     * or does not resolve, and binds it to the tile read from the cache.
     */
    private MapView ensureMapForTile(RenderRegistry.Entry entry, int tileIndex, World preferredWorld) throws IOException {
        List<Integer> ids = new ArrayList<>(entry.mapIds);
        while (ids.size() <= tileIndex) {
            ids.add(-1);
        }
        MapView view = ids.get(tileIndex) >= 0 ? Bukkit.getMap(ids.get(tileIndex)) : null;
        if (view == null) {
            view = Bukkit.createMap(worldFor(entry, preferredWorld));
            ids.set(tileIndex, view.getId());
            // The new id list is saved to the registry and also copied into the entry in place, so
            // later calls for other tiles of the same entry see it.
            registry.updateMapIds(entry.id, ids);
            entry.mapIds.clear();
            entry.mapIds.addAll(ids);
        }
        // Reads the tile PNG from disk on every call, so give and place work from the cache rather
        // than from images held in memory.
        bindRenderer(view, readTile(entry.id, tileIndex));
        return view;
    }

    private void bindRenderer(MapView view, BufferedImage image) {
        // The renderer list is copied before removing, so removal does not change the collection
        // being iterated; every existing renderer is removed, leaving only the static image.
        new ArrayList<>(view.getRenderers()).forEach(view::removeRenderer);
        view.addRenderer(new StaticImageRenderer(image));
    }

    private ItemStack mapItem(MapView view) {
        ItemStack stack = new ItemStack(Material.FILLED_MAP, 1);
        MapMeta itemMeta = (MapMeta) stack.getItemMeta();
        itemMeta.setMapView(view);
        stack.setItemMeta(itemMeta);
        return stack;
    }

    /**
     * Draws one fixed image onto a map; super(false) makes it non-contextual, so the same canvas
     * is shared by every player.
     */
    private static final class StaticImageRenderer extends MapRenderer {
        private final BufferedImage image;
        private boolean rendered;

        private StaticImageRenderer(BufferedImage image) {
            super(false);
            this.image = image;
        }

        @Override
        public void render(MapView view, MapCanvas canvas, Player player) {
            // The image never changes, so after the first draw later render calls return at once.
            if (rendered) {
                return;
            }
            canvas.drawImage(0, 0, image);
            rendered = true;
        }
    }

    /**
     * Slot positions come from the display width and tile indices from the full render width; for
     * displayWidth 2, slot 3 is column 1, row 1 of the source.
     */
    private void applyToSlots(RenderRegistry.Entry entry, List<FrameSlot> slots, int displayWidth) throws IOException {
        for (int slot = 0; slot < slots.size(); slot++) {
            int sourceColumn = slot % displayWidth;
            int sourceRow = slot / displayWidth;
            int tileIndex = MosaicUtil.rowMajorIndex(sourceColumn, sourceRow, entry.width);
            slots.get(slot).frame.setItem(mapItem(ensureMapForTile(entry, tileIndex, slots.get(slot).frame.getWorld())));
        }
    }

    /**
     * The entry list is copied on the main thread, tile files are read asynchronously, and maps
     * are rebuilt back on the main thread.
     */
    private void restoreMapsFromCacheAsync() {
        List<RenderRegistry.Entry> entries = new ArrayList<>(registry.all());
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            List<PreparedRestore> restores = new ArrayList<>();
            for (RenderRegistry.Entry entry : entries) {
                try {
                    List<BufferedImage> tiles = new ArrayList<>();
                    for (int i = 0; i < entry.tileCount(); i++) {
                        tiles.add(readTile(entry.id, i));
                    }
                    restores.add(new PreparedRestore(entry.id, tiles));
                } catch (Exception exception) {
                    getLogger().warning("Render " + entry.displayName() + " could not be restored from cache: "
                            + exception.getMessage());
                }
            }
            getServer().getScheduler().runTask(this, () -> {
                for (PreparedRestore restore : restores) {
                    // Looked up by id again because the render may have been deleted while tiles
                    // were being read.
                    RenderRegistry.Entry current = registry.byId(restore.renderId);
                    if (current == null) {
                        continue;
                    }
                    try {
                        List<Integer> ids = createOrUpdateMaps(worldFor(current, firstWorld()), current.mapIds, restore.tiles);
                        // The registry is written only when map ids were created or trimmed, not
                        // on every start.
                        if (!ids.equals(current.mapIds)) {
                            registry.updateMapIds(current.id, ids);
                        }
                    } catch (Exception exception) {
                        getLogger().warning("Map restore failed for " + current.displayName() + ": " + exception.getMessage());
                    }
                }
            });
        });
    }

    private record PreparedRestore(int renderId, List<BufferedImage> tiles) {
    }

    /**
     * Both a missing file and a file ImageIO cannot decode, for which it returns null, become
     * IOExceptions with the tile index.
     */
    private BufferedImage readTile(int renderId, int tileIndex) throws IOException {
        File file = registry.tileFile(renderId, tileIndex);
        if (!file.isFile()) {
            throw new IOException("Missing cached tile " + tileIndex + " for render " + renderId + ".");
        }
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Cached tile " + tileIndex + " is corrupt.");
        }
        return image;
    }

    private void writeTiles(File target, List<BufferedImage> tiles) throws IOException {
        target.mkdirs();
        for (int index = 0; index < tiles.size(); index++) {
            // Each tile is written to a .tmp file and then moved into place atomically, so a
            // reader never sees a half-written PNG.
            File finalFile = new File(target, index + ".png");
            File temp = new File(target, index + ".png.tmp");
            ImageIO.write(tiles.get(index), "png", temp);
            Files.move(temp.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /**
     * Rejects a render in which two tiles share one map id, since both would show the same image;
     * for ids [5, 7, 5] it throws. A list shorter than the tile count is not checked here, and
     * ensureMapForTile fills its gaps later.
     */
    private void ensureComplete(RenderRegistry.Entry entry) {
        int tileCount = entry.tileCount();
        if (entry.mapIds.size() < tileCount) {
            return;
        }
        Set<Integer> seen = new HashSet<>();
        for (Integer id : entry.mapIds.subList(0, tileCount)) {
            if (!seen.add(id)) {
                throw new IllegalArgumentException("Render " + entry.displayName()
                        + " has duplicate map IDs and needs rebuild.");
            }
        }
    }

    private FramePlan planAirGrid(Player player, BlockFace face, int distance, int width, int height, PlanMode mode) {
        // The grid's top-left cell is the block at eye level, moved distance blocks against the
        // frame direction; for face south and distance 2 it is two blocks north of the eye block,
        // with frames facing back toward the player.
        Block base = player.getEyeLocation().getBlock().getRelative(face.getOppositeFace(), distance);
        return planFromOrigin(player.getWorld(), base, face, width, height, mode);
    }

    private FramePlan planWallGrid(Player player, int width, int height, PlanMode mode) {
        RayTraceResult result = player.rayTraceBlocks(WALL_TRACE_DISTANCE);
        // The hit face must be north, east, south or west; looking at a floor, a ceiling or
        // nothing fails with instructions.
        if (result == null || result.getHitBlock() == null || result.getHitBlockFace() == null
                || !isPlacementFace(result.getHitBlockFace())) {
            throw new IllegalArgumentException("Look directly at the wall face where the lower-left corner of the image should be placed.");
        }
        BlockFace face = result.getHitBlockFace();
        // The targeted block is the lower-left corner; the plan starts from the top row.
        Block base = result.getHitBlock().getRelative(face).getRelative(BlockFace.UP, height - 1);
        return planFromOrigin(player.getWorld(), base, face, width, height, mode);
    }

    /**
     * Rebuilds the plan from the saved origin and face; if the saved world is not loaded, the
     * player's current world is used with the same coordinates.
     */
    private FramePlan planFromPlacement(World world, RenderRegistry.Entry entry, PlanMode mode) {
        if (entry.placement == null || entry.placement.face == null) {
            throw new IllegalArgumentException("Render has no stored placement.");
        }
        World placementWorld = Bukkit.getWorld(entry.placement.world);
        if (placementWorld == null) {
            placementWorld = world;
        }
        Block base = placementWorld.getBlockAt(entry.placement.originX, entry.placement.originY, entry.placement.originZ);
        return planFromOrigin(placementWorld, base, parseFace(entry.placement.face),
                entry.width, entry.height, mode);
    }

    /**
     * Walks the grid row by row from the top-left origin, x to the viewer's right and y downward,
     * so slot order equals the tiles' row-major order.
     */
    private FramePlan planFromOrigin(World world, Block base, BlockFace face, int width, int height, PlanMode mode) {
        BlockFace right = rightOf(face);
        List<FrameSlot> slots = new ArrayList<>(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Block front = offset(base, right, x).getRelative(BlockFace.DOWN, y);
                // Air and passable blocks are accepted; any solid block in a cell aborts the whole
                // plan before anything is spawned.
                if (!front.isEmpty() && !front.isPassable()) {
                    throw new IllegalArgumentException("Frame space is obstructed at " + coords(front) + ".");
                }
                ItemFrame existing = findFrameAt(world, front, face);
                if (mode == PlanMode.REQUIRE_EXISTING && existing == null) {
                    throw new IllegalArgumentException("Missing item frame at " + coords(front) + ".");
                }
                if (mode == PlanMode.CREATE_ONLY && existing != null) {
                    throw new IllegalArgumentException("Item frame already exists at " + coords(front) + ".");
                }
                slots.add(new FrameSlot(front, existing));
            }
        }
        return new FramePlan(base, face, slots);
    }

    /**
     * Spawns frames only where the slot has no live frame, and returns just the new ones so
     * callers can remove them on rollback.
     */
    private List<ItemFrame> ensureFrames(Player player, FramePlan plan) {
        List<ItemFrame> frames = new ArrayList<>();
        for (FrameSlot slot : plan.slots) {
            if (slot.frame != null && !slot.frame.isDead()) {
                continue;
            }
            // Frames are spawned at the block centre; the consumer sets them fixed, oriented and
            // persistent before they enter the world, and a failed orientation throws out of the
            // spawn.
            ItemFrame frame = slot.front.getWorld().spawn(slot.front.getLocation().add(0.5, 0.5, 0.5),
                    ItemFrame.class, itemFrame -> {
                        itemFrame.setFixed(true);
                        if (!itemFrame.setFacingDirection(plan.face, true)) {
                            throw new IllegalStateException("Could not orient item frame "
                                    + plan.face.name().toLowerCase(Locale.ROOT) + ".");
                        }
                        itemFrame.setPersistent(true);
                    });
            frame.setFixed(true);
            frame.setPersistent(true);
            frame.setFacingDirection(plan.face, true);
            frames.add(frame);
            // The slot now holds the new frame, which applyToSlots and frameIds read afterwards.
            slot.frame = frame;
        }
        return frames;
    }

    /**
     * Dead or missing frames are skipped, so the saved list can be shorter than the slot count.
     */
    private List<UUID> frameIds(List<FrameSlot> slots) {
        List<UUID> ids = new ArrayList<>(slots.size());
        for (FrameSlot slot : slots) {
            if (slot.frame != null && !slot.frame.isDead()) {
                ids.add(slot.frame.getUniqueId());
            }
        }
        return ids;
    }

    /**
     * REQUIRE_EXISTING needs a frame in every cell, CREATE_ONLY forbids any, and CREATE_OR_USE
     * allows both.
     */
    private enum PlanMode { REQUIRE_EXISTING, CREATE_ONLY, CREATE_OR_USE }
    enum PlaceMode { WALL, AIR, SAVED }

    private record FramePlan(Block origin, BlockFace face, List<FrameSlot> slots) {
    }

    /**
     * frame is mutable because a slot starts with the frame found during planning, or none, and
     * ensureFrames fills it in.
     */
    private static final class FrameSlot {
        private final Block front;
        private ItemFrame frame;

        private FrameSlot(Block front, ItemFrame frame) {
            this.front = front;
            this.frame = frame;
        }
    }

    private static Block offset(Block block, BlockFace right, int x) {
        return block.getRelative(right, x);
    }

    private ItemFrame findFrameAt(World world, Block front, BlockFace face) {
        Location target = front.getLocation().add(0.5, 0.5, 0.5);
        for (Entity entity : world.getNearbyEntities(target, 0.7, 0.7, 0.7)) {
            if (entity instanceof ItemFrame frame && frame.getFacing() == face
                    && frame.getLocation().distanceSquared(target) < 1.0) {
                return frame;
            }
        }
        return null;
    }

    /**
     * Returns the viewer's right-hand direction for a frame facing the given way: a frame facing
     * north is seen by someone looking south, whose right is west.
     */
    static BlockFace rightOf(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.WEST;
            case SOUTH -> BlockFace.EAST;
            case EAST -> BlockFace.NORTH;
            case WEST -> BlockFace.SOUTH;
            default -> throw new IllegalArgumentException("Only north, east, south, and west are supported.");
        };
    }

    /**
     * Offset of grid cell (x, y) from the top-left: x steps along rightOf(face) and y goes down;
     * for face south, x=2 and y=1 give (2, -1, 0).
     */
    static Vector visualOffset(BlockFace face, int x, int y) {
        BlockFace right = rightOf(face);
        return new Vector(right.getModX() * x, -y, right.getModZ() * x);
    }

    /**
     * Offset from the lower-left corner to the top row; height 3 gives (0, 2, 0), and heights
     * below 1 give zero.
     */
    static Vector wallTopLeftOffsetFromLowerLeft(int height) {
        return new Vector(0, Math.max(0, height - 1), 0);
    }

    /**
     * Unit vector from the wall block to the air block in front of the given face.
     */
    static Vector wallFrontOffset(BlockFace face) {
        if (!isPlacementFace(face)) {
            throw new IllegalArgumentException("Only north, east, south, and west are supported.");
        }
        return new Vector(face.getModX(), face.getModY(), face.getModZ());
    }

    /**
     * Accepts full names or one-letter shorthands in any case; up, down and anything else are
     * rejected.
     */
    static BlockFace parseFace(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "north", "n" -> BlockFace.NORTH;
            case "east", "e" -> BlockFace.EAST;
            case "south", "s" -> BlockFace.SOUTH;
            case "west", "w" -> BlockFace.WEST;
            default -> throw new IllegalArgumentException("Direction must be north, east, south, or west.");
        };
    }

    static boolean isPlacementFace(BlockFace face) {
        return face == BlockFace.NORTH || face == BlockFace.SOUTH || face == BlockFace.EAST || face == BlockFace.WEST;
    }

    record PlaceRequest(PlaceMode mode, BlockFace face, int distance) {
    }

    /**
     * "wall" takes no further arguments, "air" takes a face and an optional distance, and any
     * other third argument is read as a face; "/itp place logo north 3" becomes AIR, north,
     * distance 3.
     */
    static PlaceRequest parsePlaceRequest(String[] args, int defaultDistance) {
        if (args.length < 3) {
            throw new IllegalArgumentException(PLACE_USAGE);
        }
        String keyword = args[2].toLowerCase(Locale.ROOT);
        if ("wall".equals(keyword)) {
            if (args.length != 3) {
                throw new IllegalArgumentException("Usage: /itp place <name> wall");
            }
            return new PlaceRequest(PlaceMode.WALL, null, 0);
        }
        if ("air".equals(keyword)) {
            if (args.length < 4 || args.length > 5) {
                throw new IllegalArgumentException("Usage: /itp place <name> air <north|east|south|west> [distance]");
            }
            BlockFace face = parseFace(args[3]);
            int distance = args.length == 5 ? MosaicUtil.parsePositiveInt(args[4], "Distance") : defaultDistance;
            return new PlaceRequest(PlaceMode.AIR, face, distance);
        }
        if (args.length > 4) {
            throw new IllegalArgumentException(PLACE_USAGE);
        }
        BlockFace face = parseFace(args[2]);
        int distance = args.length == 4 ? MosaicUtil.parsePositiveInt(args[3], "Distance") : defaultDistance;
        return new PlaceRequest(PlaceMode.AIR, face, distance);
    }

    /**
     * Returns a free charge when the economy is off, the player has the bypass permission or no
     * provider is present; otherwise it charges price times tiles, so 6 tiles at 10.0 cost 60.00.
     */
    private EconomyHook.Charge chargeIfNeeded(Player player, int tiles) {
        if (!economyEnabled || player.hasPermission("imagetopainting.economy.bypass")) {
            return EconomyHook.Charge.free();
        }
        double amount = pricePerMap * tiles;
        if (!economy.hasEconomy()) {
            Ui.warn(player, "Economy is enabled but Vault has no economy provider; no charge was made.");
            return EconomyHook.Charge.free();
        }
        EconomyHook.Charge charge = economy.charge(player, amount);
        // A refused charge is reported here, so callers only need to check allowed() and return.
        if (!charge.allowed()) {
            Ui.err(player, "Not enough " + currencyName + " for this operation ("
                    + String.format(Locale.US, "%.2f", amount) + ").");
        }
        return charge;
    }

    /**
     * Prefers the world of the saved placement when it is loaded, then the given world, then the
     * first loaded world.
     */
    private World worldFor(RenderRegistry.Entry entry, World defaultWorld) {
        if (entry.placement != null && entry.placement.world != null) {
            World world = Bukkit.getWorld(entry.placement.world);
            if (world != null) {
                return world;
            }
        }
        return defaultWorld != null ? defaultWorld : firstWorld();
    }

    private World firstWorld() {
        if (Bukkit.getWorlds().isEmpty()) {
            throw new IllegalStateException("No worlds are loaded.");
        }
        return Bukkit.getWorlds().get(0);
    }

    private RenderRegistry.Entry requireEntry(String name) {
        RenderRegistry.Entry entry = registry.resolve(name);
        if (entry == null) {
            throw new IllegalArgumentException("No render " + name + ".");
        }
        return entry;
    }

    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        throw new IllegalArgumentException("Players only.");
    }

    /**
     * The admin permission passes every check; failures throw and are reported by onCommand.
     */
    private void requirePermission(CommandSender sender, String permission) {
        if (!sender.hasPermission(permission) && !sender.hasPermission("imagetopainting.admin")) {
            throw new IllegalArgumentException("Missing permission: " + permission);
        }
    }

    /**
     * Builds a string from the preset key and every resolved setting, so two renders have equal
     * keys only if they were processed with the same settings, including configured sharpening and
     * dither.
     */
    private String qualityKey(QualityPreset preset) {
        QualitySettings settings = qualitySettings(preset);
        return "preset=" + preset.key()
                + "|dither=" + settings.dither()
                + "|interp=" + settings.interpolation()
                + "|multistep=" + settings.multistep()
                + "|sharpen=" + settings.sharpenAmount()
                + "|contrast=" + settings.contrast()
                + "|saturation=" + settings.saturation();
    }

    private String coords(Block block) {
        return block.getWorld().getName() + " " + block.getX() + "," + block.getY() + "," + block.getZ();
    }

    /**
     * Copies legacy images from uploads/ into images/ without moving them; files that already
     * exist under the same name are skipped, so repeated reloads copy nothing new.
     */
    private void migrateUploadsDirectory() {
        File uploadsDir = new File(getDataFolder(), "uploads");
        if (!uploadsDir.isDirectory()) {
            return;
        }
        File imagesDir = new File(getDataFolder(), "images");
        imagesDir.mkdirs();

        // The extension filter is case-insensitive because the name is lowercased first, so
        // "PHOTO.JPG" matches.
        File[] uploads = uploadsDir.listFiles((dir, name) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.matches(".*\\.(png|jpg|jpeg|gif|bmp)$");
        });
        // listFiles returns null when the folder cannot be read, which ends the migration quietly.
        if (uploads == null) {
            return;
        }

        int copied = 0;
        for (File upload : uploads) {
            File destination = new File(imagesDir, upload.getName());
            if (destination.exists()) {
                continue;
            }
            try {
                Files.copy(upload.toPath(), destination.toPath());
                copied++;
            } catch (IOException exception) {
                getLogger().warning("Could not migrate upload " + upload.getName() + ": " + exception.getMessage());
            }
        }

        if (copied > 0) {
            getLogger().info("Copied " + copied + " legacy upload(s) into images/. uploads/ was left intact.");
        }
    }

    /**
     * The old target is deleted first, so afterwards the target holds exactly the new tiles, with
     * no leftover files from a larger grid.
     */
    private void replaceDirectory(File source, File target) throws IOException {
        deleteQuietly(target);
        target.getParentFile().mkdirs();
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes children depth-first before the folder itself, and ignores IO errors so cleanup
     * never hides the error that caused it.
     */
    private void deleteQuietly(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteQuietly(child);
                    }
                }
            }
            Files.deleteIfExists(file.toPath());
        } catch (IOException ignored) {
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Update checks default to on; updateChecker can still be null if a player joins before
        // onEnable has created it.
        if (getConfig().getBoolean("updates.enabled", true)
                && updateChecker != null
                && event.getPlayer().hasPermission("imagetopainting.update.notify")) {
            updateChecker.notifyPlayerIfOutdated(event.getPlayer());
        }
    }

    /**
     * Suggestions depend on the argument position and subcommand; any position not handled here
     * gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return filter(List.of("help", "render", "list", "info", "delete", "give",
                    "place", "rebuild", "frame", "rename", "reload", "quality"), args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && Set.of("info", "delete", "give", "place", "rebuild", "frame", "quality", "rename").contains(sub)) {
            return filter(registry.renderNames(), args[1]);
        }
        if (("frame".equals(sub) || "place".equals(sub)) && args.length == 3) {
            return filter("place".equals(sub)
                    ? List.of("wall", "air", "north", "south", "east", "west")
                    : List.of("north", "east", "south", "west"), args[2]);
        }
        if ("place".equals(sub) && args.length == 4 && "air".equalsIgnoreCase(args[2])) {
            return filter(List.of("north", "south", "east", "west"), args[3]);
        }
        if ("render".equals(sub) && args.length == 6) {
            return filter(List.of("fit", "fill"), args[5]);
        }
        if ("render".equals(sub) && args.length == 7) {
            return filter(QualityPreset.keys(), args[6]);
        }
        if ("give".equals(sub) && args.length == 3) {
            return filter(MosaicUtil.giveSelectors(), args[2]);
        }
        if ("quality".equals(sub) && args.length == 3) {
            return filter(QualityPreset.keys(), args[2]);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps the values that start with the typed prefix, ignoring case.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .collect(Collectors.toList());
    }
}
