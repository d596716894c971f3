// Stand-in for a Paper server's player (see README): Steve, with a position, a look, permissions and
// a 36-slot inventory.
package com.example.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class StandInPlayer extends StandInWorld.StandInEntity implements Player, PlayerInventory {
    private final StandInServer server;
    private final String name;
    final Map<String, Boolean> grants = new HashMap<>();
    final ItemStack[] slots = new ItemStack[36];
    boolean op = true;
    boolean online;
    float yaw;
    float pitch;

    StandInPlayer(StandInServer server, String name, Location location) {
        super(location);
        this.server = server;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean granted = grants.get(node);
        return granted != null ? granted : server.permissionDefault(node, op);
    }

    @Override
    public Location getEyeLocation() {
        return location.add(0, 1.62, 0);
    }

    @Override
    public PlayerInventory getInventory() {
        return this;
    }

    /** Walks from the eyes along the look and reports the first solid block and the face it entered. */
    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double dx = -Math.sin(yawRad) * Math.cos(pitchRad);
        double dy = -Math.sin(pitchRad);
        double dz = Math.cos(yawRad) * Math.cos(pitchRad);
        Location eye = getEyeLocation();
        Block previous = eye.getBlock();
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.01) {
            Block block = eye.add(dx * travelled, dy * travelled, dz * travelled).getBlock();
            if (!block.equals(previous)) {
                if (!block.isPassable()) {
                    // The hit position here is the block's corner. Bukkit's RayTraceResult carries
                    // the exact point where the ray meets the block.
                    return new RayTraceResult(new Vector(block.getX(), block.getY(), block.getZ()), block,
                            faceToward(block, previous));
                }
                previous = block;
            }
        }
        return null;
    }

    private static BlockFace faceToward(Block block, Block previous) {
        for (BlockFace face : BlockFace.values()) {
            if (block.getRelative(face).equals(previous)) {
                return face;
            }
        }
        return previous.getY() > block.getY() ? BlockFace.UP : previous.getY() < block.getY() ? BlockFace.DOWN
                : previous.getX() != block.getX() ? (previous.getX() > block.getX() ? BlockFace.EAST : BlockFace.WEST)
                : previous.getZ() > block.getZ() ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /**
     * Each item goes whole into the first empty slot and never merges with a matching stack, as
     * Bukkit's addItem does.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int free = 0;
            while (free < slots.length && slots[free] != null) {
                free++;
            }
            if (free < slots.length) {
                slots[free] = items[index];
            } else {
                leftover.put(index, items[index]);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public int getSize() {
        return slots.length;
    }
}
