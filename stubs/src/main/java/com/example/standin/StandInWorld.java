// Stand-in for a Paper server's world (see README): blocks, item frames, dropped items and map views,
// kept plain; not a Minecraft world.
package com.example.standin;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.util.Vector;

/** One world: solid stone below GROUND, air from there up, and whatever setblock changed. */
final class StandInWorld implements World {
    static final int GROUND = 64;
    private final String name;
    private final Map<List<Integer>, Material> changed = new ConcurrentHashMap<>();
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (StandInEntity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        // Only item frames can be spawned in this stub and any other class throws, unlike Bukkit,
        // which spawns most entity types.
        if (clazz != ItemFrame.class) {
            throw new IllegalArgumentException("The stand-in world spawns item frames only");
        }
        T entity = clazz.cast(new StandInFrame(location));
        function.accept(entity);
        entities.add((StandInEntity) entity);
        return entity;
    }

    @Override
    public Item dropItem(Location location, ItemStack item, Consumer<? super Item> function) {
        StandInItem entity = new StandInItem(location, item);
        function.accept(entity);
        entities.add(entity);
        return entity;
    }

    record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Block getRelative(BlockFace face) {
            return getRelative(face, 1);
        }

        @Override
        public Block getRelative(BlockFace face, int distance) {
            return new StandInBlock(world, x + face.getModX() * distance, y + face.getModY() * distance,
                    z + face.getModZ() * distance);
        }

        @Override
        public Material getType() {
            return world.changed.getOrDefault(List.of(x, y, z), y < GROUND ? Material.STONE : Material.AIR);
        }

        @Override
        public void setType(Material type) {
            world.changed.put(List.of(x, y, z), type);
        }

        @Override
        public boolean isEmpty() {
            return getType() == Material.AIR;
        }

        @Override
        public boolean isPassable() {
            return !getType().isSolid();
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }
    }

    abstract static class StandInEntity implements Entity {
        private final UUID id = UUID.randomUUID();
        Location location;
        BlockFace facing = BlockFace.SOUTH;
        boolean dead;

        StandInEntity(Location location) {
            this.location = location;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public boolean isDead() {
            return dead;
        }

        @Override
        public void remove() {
            dead = true;
            if (getWorld() instanceof StandInWorld world) {
                world.entities.remove(this);
            }
        }

        /**
         * This setter and setVelocity below do nothing in this stub, whereas on a server they
         * change the entity's persistence and motion.
         */
        @Override
        public void setPersistent(boolean persistent) {
        }

        @Override
        public void setVelocity(Vector velocity) {
        }

        String describe(String kind, ItemStack item) {
            return kind + " " + location.getBlock().getX() + " " + location.getBlock().getY() + " "
                    + location.getBlock().getZ() + " facing " + facing.name().toLowerCase() + " " + StandInServer.describe(item);
        }
    }

    static final class StandInFrame extends StandInEntity implements ItemFrame {
        private ItemStack item;

        StandInFrame(Location location) {
            super(location);
        }

        @Override
        public ItemStack getItem() {
            return item;
        }

        @Override
        public void setItem(ItemStack item) {
            this.item = item;
        }

        /**
         * Ignored in this stub, while Bukkit marks the frame as fixed.
         */
        @Override
        public void setFixed(boolean fixed) {
        }

        /**
         * This stub always succeeds and ignores force, whereas Bukkit returns false when the frame
         * cannot hang facing that way and force is false.
         */
        @Override
        public boolean setFacingDirection(BlockFace face, boolean force) {
            facing = face;
            return true;
        }
    }

    static final class StandInItem extends StandInEntity implements Item {
        private final ItemStack stack;

        StandInItem(Location location, ItemStack stack) {
            super(location);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }

        /**
         * Pickup delay, owner and mob pickup are all ignored in this stub, so a dropped item keeps
         * none of them.
         */
        @Override
        public void setPickupDelay(int delay) {
        }

        @Override
        public void setOwner(UUID owner) {
        }

        @Override
        public void setCanMobPickup(boolean canMobPickup) {
        }
    }

    /** A map view whose canvas keeps palette indexes, as the server's map data does. */
    static final class StandInMap implements MapView, MapCanvas {
        private final int id;
        private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
        private final byte[] pixels = new byte[128 * 128];

        StandInMap(int id) {
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public List<MapRenderer> getRenderers() {
            return renderers;
        }

        /**
         * Unlike Bukkit, this stub does not call the renderer's initialize method, and it adds a
         * renderer again if it is already in the list.
         */
        @Override
        public void addRenderer(MapRenderer renderer) {
            renderers.add(Objects.requireNonNull(renderer));
        }

        @Override
        public boolean removeRenderer(MapRenderer renderer) {
            return renderers.remove(renderer);
        }

        @Override
        public void drawImage(int x, int y, Image image) {
            // Only a BufferedImage works here, whereas Bukkit accepts any Image.
            BufferedImage source = (BufferedImage) image;
            for (int py = 0; py < source.getHeight() && y + py < 128; py++) {
                for (int px = 0; px < source.getWidth() && x + px < 128; px++) {
                    Color color = new Color(source.getRGB(px, py), true);
                    if (color.getAlpha() >= 128) {
                        pixels[(y + py) * 128 + x + px] = MapPalette.matchColor(color);
                    }
                }
            }
        }

        BufferedImage render(Player player) {
            renderers.forEach(renderer -> renderer.render(this, this, player));
            BufferedImage out = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            for (int index = 0; index < pixels.length; index++) {
                out.setRGB(index % 128, index / 128, MapPalette.getColor(pixels[index]).getRGB());
            }
            return out;
        }
    }
}
