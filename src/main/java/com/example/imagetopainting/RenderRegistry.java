/*
 * Keeps render records in memory, keyed by an integer ID, with lowercase lookup maps for names and
 * aliases, and writes the whole table to renders.yml after each successful change. The constructor
 * loads at once. Current-schema YAML is read directly. Older or differently shaped YAML, and a
 * renders.json file, are backed up, turned into entries, given default aliases and unique valid
 * names, and saved again. Public mutators synchronize on the registry. Each render also owns a
 * tile cache folder under cache/renders/<id>, which is removed with its entry.
 */
package com.example.imagetopainting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Durable YAML render database with legacy YAML/JSON migration. */
public final class RenderRegistry {
    /**
     * Files whose _schemaVersion is lower, or missing and so read as 0, are backed up on load and
     * get the default ID aliases from ensureSchema3Defaults.
     */
    public static final int SCHEMA_VERSION = 3;
    /**
     * Used with matches(), so the whole name must be 1 to 32 ASCII letters, digits, underscores or
     * hyphens.
     */
    private static final Pattern RENDER_NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * Checked against the lowercased candidate, so "North" is rejected just like "north".
     */
    private static final Set<String> RESERVED_NAMES = Set.of(
            "help", "render", "list", "info", "delete", "give", "place", "frame", "rebuild", "quality",
            "rename", "reload", "full", "row", "column", "col", "region", "fit", "fill", "fast", "balanced",
            "high", "photo", "north", "south", "east", "west", "n", "s", "e", "w");

    /**
     * Where a render was put in the world: the world name, the origin block coordinates, a face
     * string, and tracked entity UUIDs kept as strings.
     */
    public static final class Placement {
        public String world;
        public int originX;
        public int originY;
        public int originZ;
        public String face;
        /**
         * Filled only by updatePlacement or from the current file format; placements read from old
         * YAML leave it empty.
         */
        public final List<String> entityIds = new ArrayList<>();
    }

    /**
     * Instances are the live objects held in the registry. Field changes made by callers reach the
     * file only on the next save() and reach the lookup maps only on rebuildIndexes().
     */
    public static final class Entry {
        public int id;
        public String name;
        /**
         * Extra lookup strings in insertion order. rename() changes only name, so these keep
         * resolving after a rename.
         */
        public final Set<String> aliases = new LinkedHashSet<>();
        public String source;
        /**
         * Saved as the lowercase enum name; on load, any value other than "url" becomes LOCAL.
         */
        public ImageUtil.SourceType sourceType = ImageUtil.SourceType.LOCAL;
        public int width, height;
        public String mode = "fill";
        public final List<Integer> mapIds = new ArrayList<>();
        public String contentHash;
        public String qualityKey;
        /**
         * Stored as a preset key. Loading normalizes it through QualityPreset.parse and falls back
         * to HIGH when it can't be parsed.
         */
        public String qualityPreset = QualityPreset.HIGH.key();
        public long createdAt, updatedAt;
        public Placement placement;

        /**
         * A blank or null name shows as legacy-<id>. save() writes this value, so a blank name is
         * stored on disk as legacy-<id>.
         */
        public String displayName() { return name != null && !name.isBlank() ? name : "legacy-" + id; }
        /**
         * For example, a 3-wide by 2-high render uses 6 tiles, one per entry in mapIds.
         */
        public int tileCount() { return width * height; }
    }

    private final File dataFolder;
    private final File file;
    private final File cacheFolder;
    private final Logger logger;
    private final Map<Integer, Entry> entries = new LinkedHashMap<>();
    /**
     * Maps trimmed, lowercased names and aliases to IDs. index() overwrites, so when two entries
     * share a key, the one indexed last wins.
     */
    private final Map<String, Integer> aliasIndex = new HashMap<>();
    private final Map<String, Integer> nameIndex = new HashMap<>();
    /**
     * Kept above every stored ID by createRender, both YAML loaders and rebuildIndexes.
     */
    private int nextId = 1;

    /**
     * Does file I/O during construction: it creates the cache folder and then runs the full load
     * and migration.
     */
    public RenderRegistry(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.file = new File(dataFolder, "renders.yml");
        this.cacheFolder = new File(dataFolder, "cache");
        this.logger = logger;
        cacheFolder.mkdirs();
        load();
    }

    /**
     * Returns a copy sorted by ascending ID. The list can't be modified, but its elements are the
     * registry's own entries.
     */
    public synchronized Collection<Entry> all() {
        List<Entry> out = new ArrayList<>(entries.values()); out.sort(Comparator.comparingInt(e -> e.id));
        return Collections.unmodifiableList(out);
    }
    public synchronized Entry byId(int id) { return entries.get(id); }
    /**
     * Looks the trimmed, lowercased text up in the alias index, which holds names and aliases. A
     * numeric ID matches only when that exact string is one of the entry's aliases.
     */
    public synchronized Entry resolve(String value) {
        if (value == null || value.isBlank()) return null;
        String clean = value.trim();
        Integer alias = aliasIndex.get(normalizeAlias(clean));
        return alias == null ? null : entries.get(alias);
    }
    public synchronized List<String> renderNames() { return all().stream().map(Entry::displayName).toList(); }

    /** Validates a new user-supplied render name against reserved words, IDs, and current aliases. */
    public synchronized void validateNewName(String name) {
        // The alias index covers every entry's name and aliases, case-insensitively, so "Spawn"
        // clashes with an existing "spawn" alias.
        String clean = validateRenderName(name);
        if (aliasIndex.get(normalizeAlias(clean)) != null) {
            throw new IllegalArgumentException("Render name '" + clean + "' is already in use.");
        }
    }

    /** Renames a render and saves the registry. Existing aliases continue to resolve. */
    public synchronized Entry rename(String ref, String newName) {
        Entry entry = resolve(ref);
        if (entry == null) throw new IllegalArgumentException("No render " + ref + ".");
        String clean = validateRenderName(newName);
        // Owner is unboxed for the comparison. A name already held by this same entry, for example
        // a change of case only, is therefore allowed.
        Integer owner = aliasIndex.get(normalizeAlias(clean));
        if (owner != null && owner != entry.id) throw new IllegalArgumentException("Render name '" + clean + "' is already in use.");
        entry.name = clean;
        entry.updatedAt = System.currentTimeMillis();
        // Needed because index() only adds keys; without a full rebuild the old name would still
        // resolve to this entry.
        rebuildIndexes();
        save();
        return entry;
    }
    /**
     * Saving here stores the advanced _nextId, so the reserved number is not handed out again
     * after a reload, even before createRender stores an entry under it.
     */
    public synchronized int reserveId() { int id = nextId++; save(); return id; }

    /**
     * Throws IllegalArgumentException before any state changes if the name is invalid, reserved or
     * in use. The caller supplies the ID (for example from reserveId), and put() replaces any
     * entry already under it. Only the name is indexed, because a new entry has no aliases.
     */
    public synchronized Entry createRender(int id, ImageUtil.LoadedImage source, int w, int h, MosaicUtil.RenderMode mode,
                                           List<Integer> maps, String name, QualityPreset quality, String qualityKey) {
        String safeName = validateRenderName(name);
        validateNewName(safeName);
        Entry e = new Entry(); e.id = id; e.name = safeName; e.source = source.canonicalSource();
        e.sourceType = source.sourceType(); e.width = w; e.height = h; e.mode = mode.storageName();
        e.mapIds.addAll(maps); e.contentHash = source.contentHash(); e.qualityPreset = (quality == null ? QualityPreset.HIGH : quality).key();
        e.qualityKey = qualityKey; e.createdAt = e.updatedAt = System.currentTimeMillis();
        entries.put(id, e); if (id >= nextId) nextId = id + 1; index(e); save(); return e;
    }
    /**
     * An unknown ID is ignored without saving. Name, aliases and placement are left as they are;
     * the map list is replaced, not merged.
     */
    public synchronized void updateRender(int id, int w, int h, MosaicUtil.RenderMode mode, List<Integer> maps,
                                          String contentHash, QualityPreset quality, String qualityKey) {
        Entry e = entries.get(id); if (e == null) return; e.width = w; e.height = h; e.mode = mode.storageName();
        e.mapIds.clear(); e.mapIds.addAll(maps); e.contentHash = contentHash; e.qualityPreset = (quality == null ? QualityPreset.HIGH : quality).key();
        e.qualityKey = qualityKey; e.updatedAt = System.currentTimeMillis(); save();
    }
    public synchronized void updateMapIds(int id, List<Integer> maps) {
        Entry e = entries.get(id); if (e != null) { e.mapIds.clear(); e.mapIds.addAll(maps); e.updatedAt = System.currentTimeMillis(); save(); }
    }
    /**
     * Replaces any earlier placement. A null tracked list gives no entity IDs and null UUIDs are
     * skipped, while world and facing are dereferenced and must not be null.
     */
    public synchronized void updatePlacement(int id, World world, int ox, int oy, int oz, BlockFace facing, List<UUID> tracked) {
        Entry e = entries.get(id); if (e == null) return; Placement p = new Placement();
        p.world = world.getName(); p.originX = ox; p.originY = oy; p.originZ = oz; p.face = facing.name();
        if (tracked != null) for (UUID u : tracked) if (u != null) p.entityIds.add(u.toString());
        e.placement = p; e.updatedAt = System.currentTimeMillis(); save();
    }
    /**
     * The registry is saved before the cache folder is removed, so the deletion is stored even if
     * removing the files fails.
     */
    public synchronized boolean deleteEntry(String value) {
        Entry e = resolve(value); if (e == null) return false;
        entries.remove(e.id); rebuildIndexes(); save(); deleteRenderCache(e.id); return true;
    }
    /**
     * Linear scan in insertion order; if a map ID appears in several entries, the first one found
     * is returned.
     */
    public synchronized Entry findByMapId(int mapId) {
        for (Entry e : entries.values()) if (e.mapIds.contains(mapId)) return e; return null;
    }

    /**
     * These only build paths; nothing here creates directories.
     */
    public File renderCacheFolder(int id) { return new File(cacheFolder, "renders" + File.separator + id); }
    public File tileFile(int id, int tile) { return new File(renderCacheFolder(id), tile + ".png"); }
    public File pendingFolder(String token) { return new File(cacheFolder, "pending" + File.separator + token); }

    /**
     * Builds a fresh document from memory each time, so any key in the file that is not written
     * below is dropped on the next save.
     */
    public synchronized void save() {
        YamlConfiguration c = new YamlConfiguration();
        c.set("_schemaVersion", SCHEMA_VERSION); c.set("_nextId", nextId);
        // Written even when empty, so load() never takes a file with no renders for legacy YAML.
        c.createSection("renders");
        for (Entry e : entries.values()) {
            String p = "renders." + e.id;
            c.set(p + ".id", e.id); c.set(p + ".name", e.displayName()); c.set(p + ".aliases", new ArrayList<>(e.aliases));
            c.set(p + ".source.value", e.source); c.set(p + ".source.type", e.sourceType.name().toLowerCase(Locale.ROOT));
            c.set(p + ".width", e.width); c.set(p + ".height", e.height); c.set(p + ".mode", e.mode); c.set(p + ".maps", e.mapIds);
            c.set(p + ".contentHash", e.contentHash); c.set(p + ".qualityPreset", e.qualityPreset); c.set(p + ".qualityKey", e.qualityKey);
            c.set(p + ".createdAt", e.createdAt); c.set(p + ".updatedAt", e.updatedAt);
            if (e.placement != null) {
                c.set(p + ".placement.world", e.placement.world); c.set(p + ".placement.origin.x", e.placement.originX);
                c.set(p + ".placement.origin.y", e.placement.originY); c.set(p + ".placement.origin.z", e.placement.originZ);
                c.set(p + ".placement.face", e.placement.face); c.set(p + ".placement.entities", e.placement.entityIds);
            }
        }
        // Writes renders.yml.tmp and then moves it over the real file, trying an atomic move first
        // and a plain replacing move if that fails. An IOException is only logged, and the
        // in-memory state stays as it is.
        try { dataFolder.mkdirs(); File tmp = new File(dataFolder, file.getName() + ".tmp"); c.save(tmp);
            try { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Exception ignored) { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException e) { logger.warning("Failed saving render registry: " + e.getMessage()); }
    }

    /**
     * Takes one of three paths: no YAML file (try renders.json), YAML with a renders section
     * (current format), or YAML without one (old per-key layout plus renders.json).
     */
    private void load() {
        entries.clear(); aliasIndex.clear(); nameIndex.clear();
        if (!file.exists()) {
            migrateLegacyJsonIfPresent();
            // ensureSchema3Defaults(0) always returns true, so whenever renders.json produced
            // entries a second save stores their added aliases and names.
            if (!entries.isEmpty() && ensureSchema3Defaults(0)) save();
            rebuildIndexes(); return;
        }
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        if (c.isConfigurationSection("renders")) {
            int version = c.getInt("_schemaVersion", 0);
            if (version < SCHEMA_VERSION) backup(file);
            loadCurrent(c);
            if (ensureSchema3Defaults(version)) save();
        } else {
            // Old YAML entries are read first, so JSON entries get IDs after them through
            // nextAvailableId. The result is always saved, which gives later loads the
            // current-format path.
            backup(file); loadLegacyYaml(c); migrateLegacyJsonIfPresent(); ensureSchema3Defaults(0); save();
        }
        // Also raises nextId above every loaded ID, whatever _nextId said.
        rebuildIndexes();
    }

    /**
     * Each key is parsed on its own; a key that throws is logged and skipped while the rest still
     * load.
     */
    private void loadCurrent(YamlConfiguration c) {
        nextId = Math.max(1, c.getInt("_nextId", 1));
        ConfigurationSection section = c.getConfigurationSection("renders");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                Entry e = new Entry(); String p = "renders." + key;
                // Integer.parseInt(key) is evaluated as the default argument before getInt runs,
                // so a non-numeric key throws even when an .id value exists. A stored .id wins
                // over the key, and a later key with the same .id replaces the earlier entry.
                e.id = c.getInt(p + ".id", Integer.parseInt(key)); e.name = c.getString(p + ".name", null);
                e.aliases.addAll(c.getStringList(p + ".aliases")); e.source = c.getString(p + ".source.value");
                e.sourceType = parseSourceType(c.getString(p + ".source.type", "local")); e.width = c.getInt(p + ".width", 1);
                e.height = c.getInt(p + ".height", 1); e.mode = c.getString(p + ".mode", "fill"); e.mapIds.addAll(c.getIntegerList(p + ".maps"));
                e.contentHash = c.getString(p + ".contentHash", null);
                e.qualityPreset = c.getString(p + ".qualityPreset", QualityPreset.HIGH.key());
                e.qualityKey = c.getString(p + ".qualityKey", null); e.createdAt = c.getLong(p + ".createdAt", System.currentTimeMillis());
                // createdAt defaults to the load time, and updatedAt defaults to createdAt.
                e.updatedAt = c.getLong(p + ".updatedAt", e.createdAt);
                if (c.isConfigurationSection(p + ".placement")) {
                    Placement pl = new Placement(); pl.world = c.getString(p + ".placement.world", null);
                    pl.originX = c.getInt(p + ".placement.origin.x", 0); pl.originY = c.getInt(p + ".placement.origin.y", 0);
                    pl.originZ = c.getInt(p + ".placement.origin.z", 0); pl.face = c.getString(p + ".placement.face", null);
                    pl.entityIds.addAll(c.getStringList(p + ".placement.entities")); e.placement = pl;
                }
                entries.put(e.id, e); if (e.id >= nextId) nextId = e.id + 1;
            } catch (Exception ex) { logger.warning("Skipped corrupt render entry '" + key + "': " + ex.getMessage()); }
        }
    }

    /**
     * Each top-level key not starting with "_" holds a source and a sizes section, and every size
     * becomes its own entry. For example, key "itp-7" with sizes 2x2 and 4x3 gives ID 7 (if free)
     * to the first size and the next free ID to the second; both get alias "itp-7", and the entry
     * indexed last wins that alias.
     */
    private void loadLegacyYaml(YamlConfiguration c) {
        // The first size of each legacy key keeps its public number as internal ID when that ID is still free.
        nextId = Math.max(1, c.getInt("_nextId", 1));
        for (String key : c.getKeys(false)) {
            if (key.startsWith("_")) continue;
            try {
                ConfigurationSection sizes = c.getConfigurationSection(key + ".sizes");
                if (sizes == null) continue; boolean primary = true;
                for (String sizeKey : sizes.getKeys(false)) {
                    Entry e = new Entry(); Integer old = primary ? parsePublicIdToken(key) : null;
                    e.id = old == null || entries.containsKey(old) ? nextAvailableId() : old;
                    // The original key is kept as an alias when it differs from the new ID's text,
                    // so the old reference still resolves.
                    if (!String.valueOf(e.id).equals(key)) e.aliases.add(key);
                    e.name = "legacy-" + e.id; e.source = migrateSourcePrefix(c.getString(key + ".source", ""));
                    e.sourceType = ImageUtil.isHttpSource(e.source) ? ImageUtil.SourceType.URL : ImageUtil.SourceType.LOCAL;
                    // A size key such as "4x3" gives width 4 and height 3 when no explicit values
                    // are stored; a key that won't split and parse on a lowercase x gives 1.
                    e.width = c.getInt(key + ".sizes." + sizeKey + ".width", widthFromSizeKey(sizeKey));
                    e.height = c.getInt(key + ".sizes." + sizeKey + ".height", heightFromSizeKey(sizeKey));
                    e.mode = c.getString(key + ".sizes." + sizeKey + ".mode", "fill"); e.mapIds.addAll(c.getIntegerList(key + ".sizes." + sizeKey + ".maps"));
                    e.createdAt = e.updatedAt = System.currentTimeMillis();
                    String world = c.getString(key + ".sizes." + sizeKey + ".world", null), face = c.getString(key + ".sizes." + sizeKey + ".face", null);
                    // A placement is made when either world or face is present; its missing
                    // coordinates default to 0.
                    if (world != null || face != null) {
                        Placement pl = new Placement(); pl.world = world; pl.face = face;
                        pl.originX = c.getInt(key + ".sizes." + sizeKey + ".origin.x", 0); pl.originY = c.getInt(key + ".sizes." + sizeKey + ".origin.y", 0);
                        pl.originZ = c.getInt(key + ".sizes." + sizeKey + ".origin.z", 0); e.placement = pl;
                    }
                    entries.put(e.id, e); if (e.id >= nextId) nextId = e.id + 1; primary = false;
                }
            } catch (Exception ex) { logger.warning("Skipped legacy render entry '" + key + "': " + ex.getMessage()); }
        }
    }

    /**
     * Reads the file with regular expressions, not a JSON parser. Each "key": { ... } match
     * becomes one entry with a fresh ID, the key as an alias, and the fields source, tilesW,
     * tilesH, mode and mapIds. The file is left in place, but the save below writes a renders
     * section, so later loads take the current-format path.
     */
    private void migrateLegacyJsonIfPresent() {
        File json = new File(dataFolder, "renders.json"); if (!json.isFile()) return;
        backup(json);
        try {
            String text = Files.readString(json.toPath());
            var object = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\{(.*?)\\}\\s*(?:,|$)", Pattern.DOTALL).matcher(text);
            while (object.find()) {
                try {
                    String key = object.group(1), body = object.group(2); Entry e = new Entry();
                    e.id = nextAvailableId(); e.aliases.add(key); e.name = "legacy-" + e.id;
                    e.source = migrateSourcePrefix(stringValue(body, "source", "")); e.sourceType = ImageUtil.isHttpSource(e.source) ? ImageUtil.SourceType.URL : ImageUtil.SourceType.LOCAL;
                    e.width = intValue(body, "tilesW", 1); e.height = intValue(body, "tilesH", 1); e.mode = stringValue(body, "mode", "fill");
                    e.mapIds.addAll(mapIdsValue(body)); e.createdAt = e.updatedAt = System.currentTimeMillis(); entries.put(e.id, e);
                } catch (Exception ex) { logger.warning("Skipped one legacy JSON render: " + ex.getMessage()); }
            }
            save();
        } catch (Exception e) { logger.warning("Could not migrate renders.json: " + e.getMessage()); }
    }

    /**
     * Both the name and the aliases go into the alias index, which is how resolve() finds names.
     */
    private void index(Entry e) {
        if (e.name != null && !e.name.isBlank()) {
            nameIndex.put(normalizeAlias(e.name), e.id);
            aliasIndex.put(normalizeAlias(e.name), e.id);
        }
        for (String alias : e.aliases) if (alias != null && !alias.isBlank()) aliasIndex.put(normalizeAlias(alias), e.id);
    }
    /**
     * Re-indexes in entries' insertion order, which decides the winner when keys collide.
     */
    private void rebuildIndexes() { aliasIndex.clear(); nameIndex.clear(); for (Entry e : entries.values()) { index(e); if (e.id >= nextId) nextId = e.id + 1; } }
    /**
     * For older versions, adds "<id>", "itp-<id>" and "legacy-<id>" aliases to every entry. Each
     * trimmed name is kept if valid and not already taken by an earlier entry, ignoring case;
     * otherwise it becomes legacy-<id> or a numbered variant. Returns true whenever the file
     * should be rewritten.
     */
    private boolean ensureSchema3Defaults(int version) {
        boolean changed = false; Set<String> names = new LinkedHashSet<>();
        for (Entry e : entries.values()) {
            // The single | operators run all three addAlias calls even after one returns true.
            if (version < SCHEMA_VERSION) changed |= addAlias(e, String.valueOf(e.id)) | addAlias(e, "itp-" + e.id) | addAlias(e, "legacy-" + e.id);
            String candidate = e.name == null ? "" : e.name.trim(); String normalized = normalizeAlias(candidate);
            if (isValidNameForLoad(candidate) && !names.contains(normalized)) {
                e.name = candidate; names.add(normalized);
            } else {
                String generated = uniqueLegacyName(e.id, names); e.name = generated; changed = true;
                logger.info("Assigned migrated render name '" + generated + "' to internal ID " + e.id + ".");
            }
            // Only a failed parse marks the registry changed; a successful parse may still rewrite
            // the stored key.
            try { e.qualityPreset = QualityPreset.parse(e.qualityPreset, QualityPreset.HIGH).key(); }
            catch (IllegalArgumentException ex) { e.qualityPreset = QualityPreset.HIGH.key(); changed = true; }
        }
        return changed || version < SCHEMA_VERSION;
    }
    /**
     * True only when the alias is non-blank and was not already in the set.
     */
    private static boolean addAlias(Entry e, String alias) { return alias != null && !alias.isBlank() && e.aliases.add(alias); }
    /**
     * For example, if "legacy-4" is taken, this tries "legacy-4-2", then "legacy-4-3", and records
     * the chosen name as used.
     */
    private String uniqueLegacyName(int id, Set<String> used) {
        String base = "legacy-" + id, candidate = base; int sequence = 2;
        while (used.contains(normalizeAlias(candidate))) candidate = base + "-" + sequence++;
        used.add(normalizeAlias(candidate)); return candidate;
    }
    /**
     * Trims input and treats null as "", which fails the pattern. Rejects reserved words and any
     * text parsePublicIdToken reads as a positive ID, such as "12" or "ITP-12"; "0" and "-3" pass.
     * Returns the trimmed name with its case kept.
     */
    public static String validateRenderName(String raw) {
        String name = raw == null ? "" : raw.trim();
        if (!RENDER_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Render names must be 1-32 characters using letters, numbers, underscore, or hyphen. Example: spawn-logo");
        }
        String normalized = name.toLowerCase(Locale.ROOT);
        if (RESERVED_NAMES.contains(normalized) || parsePublicIdToken(normalized) != null) {
            throw new IllegalArgumentException("Render name '" + name + "' is reserved. Try a descriptive name like spawn-logo.");
        }
        return name;
    }
    private static boolean isValidNameForLoad(String value) { try { validateRenderName(value); return true; } catch (IllegalArgumentException ignored) { return false; } }
    /**
     * For example, with nextId 3 and IDs 3 and 4 in use, this returns 5 and leaves nextId at 6.
     */
    private int nextAvailableId() { while (entries.containsKey(nextId)) nextId++; return nextId++; }
    /**
     * Strips an "itp-" prefix in any case; "itp-12" gives 12. Zero, negatives, non-numbers and
     * values too large for an int give null.
     */
    private static Integer parsePublicIdToken(String key) {
        String trimmed = key.trim().toLowerCase(Locale.ROOT); if (trimmed.startsWith("itp-")) trimmed = trimmed.substring(4);
        try { int id = Integer.parseInt(trimmed); return id > 0 ? id : null; } catch (NumberFormatException ignored) { return null; }
    }
    private static String normalizeAlias(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    private static ImageUtil.SourceType parseSourceType(String value) { return "url".equalsIgnoreCase(value) ? ImageUtil.SourceType.URL : ImageUtil.SourceType.LOCAL; }
    private static String migrateSourcePrefix(String source) {
        if (source == null) return ""; String normalized = source.replace('\\', '/');
        return normalized.toLowerCase(Locale.ROOT).startsWith("uploads/") ? "images/" + new File(normalized).getName() : normalized;
    }
    private static int widthFromSizeKey(String key) { try { return Integer.parseInt(key.split("x", 2)[0]); } catch (Exception ignored) { return 1; } }
    private static int heightFromSizeKey(String key) { try { return Integer.parseInt(key.split("x", 2)[1]); } catch (Exception ignored) { return 1; } }
    /**
     * Returns the text between the first pair of quotes after the key, with no unescaping.
     */
    private static String stringValue(String body, String key, String fallback) { Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"", Pattern.DOTALL).matcher(body); return m.find() ? m.group(1) : fallback; }
    /**
     * Takes the first integer after the key; a value too large for an int gives the fallback.
     */
    private static int intValue(String body, String key, int fallback) { Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(body); if (!m.find()) return fallback; try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Collects every integer inside the first "mapIds" array and skips numbers that overflow an
     * int.
     */
    private static List<Integer> mapIdsValue(String body) { List<Integer> out = new ArrayList<>(); Matcher arr = Pattern.compile("\"mapIds\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL).matcher(body); if (arr.find()) { Matcher nums = Pattern.compile("-?\\d+").matcher(arr.group(1)); while (nums.find()) try { out.add(Integer.parseInt(nums.group())); } catch (NumberFormatException ignored) { } } return out; }
    /**
     * Copies into backups/migration-<UTC yyyyMMdd-HHmmss>/ under the same file name, replacing a
     * same-named copy made in the same second. A failed copy is logged and the migration goes on.
     */
    private void backup(File source) { try { File dir = new File(dataFolder, "backups" + File.separator + "migration-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now())); dir.mkdirs(); Files.copy(source.toPath(), new File(dir, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING); logger.info("Backed up " + source.getName() + " before migration."); } catch (IOException e) { logger.warning("Could not back up " + source.getName() + ": " + e.getMessage()); } }

    private void deleteRenderCache(int id) {
        File folder = renderCacheFolder(id); if (!folder.exists()) return;
        try { deleteRecursively(folder); } catch (IOException e) { Bukkit.getLogger().warning("Could not delete render cache for " + id + ": " + e.getMessage()); }
    }
    /**
     * Deletes children before their directory. If listing fails, the directory delete throws for a
     * non-empty folder, and deleteRenderCache logs that.
     */
    private static void deleteRecursively(File file) throws IOException {
        if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File child : children) deleteRecursively(child); }
        Files.deleteIfExists(file.toPath());
    }
}
