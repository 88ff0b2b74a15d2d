/*
 * Keeps per-room state for the gloves room in fixed eight-slot arrays indexed by room number, so
 * every room argument must be 0 to 7. Opening a door starts a countdown that tick advances; the
 * door blocks swing open partway through it. Taking the gauntlets flips the bench block's USED
 * flag and hands over one item, while returning them strips the item from that room's players and
 * clears the flag. The overloads without a room argument all act on room 0.
 */
package com.melmelix.kolkata.hunt;

import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.HuntRooms;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The gloves room: its door, and the bench that hands out the electric gauntlets.
 */
public final class GlovesRoom {
    private GlovesRoom() {}

    public static AABB box() {
        return box(0);
    }

    public static AABB box(int room) {
        // Every room uses the same room template; rooms differ only by the z offset from
        // HuntRooms.dz, and the +1 on the max corner makes the inclusive block range into a box
        // edge.
        int[] r = HuntPlan.ROOMS[2];
        int dz = HuntRooms.dz(room);
        return new AABB(6144 + r[0], 8.0, r[1] + dz,
                6144 + r[2] + 1, 15.0, r[3] + 1 + dz);
    }

    public static BlockPos door() {
        return door(0);
    }
    public static BlockPos door(int room) {
        int[] d = HuntPlan.GLOVES_DOOR;
        return HuntGround.pos(room, d[0], d[1], d[2]);
    }
    public static BlockPos bench() {
        return bench(0);
    }
    /** The bench in the gloves room: where the gauntlets are laid out. */
    public static BlockPos bench(int room) {
        int[] b = HuntPlan.BENCH;
        return HuntGround.pos(room, b[0], b[1], b[2]);
    }

    /** The open/closed state, one slot per room. */
    private static final boolean[] OPEN = new boolean[8];
    /**
     * Ticks left in each room's door sequence; zero means no sequence is running.
     */
    private static final int[] CREAK = new int[8];

    /**
     * Run with the player after a successful take; it starts as a no-op and clear restores that.
     */
    private static Consumer<ServerPlayer> taken = p -> {};

    public static boolean isOpen() { return isOpen(0); }
    public static boolean isOpen(int room) { return OPEN[room]; }

    /** Whether the bench in this room still holds the gauntlets. */
    public static boolean onBench(ServerLevel level) {
        return onBench(level, 0);
    }
    public static boolean onBench(ServerLevel level, int room) {
        BlockState s = level.getBlockState(bench(room));
        // Any block other than a HuntControlBlock at the bench counts as empty.
        return s.getBlock() instanceof HuntControlBlock && !s.getValue(HuntControlBlock.USED);
    }

    /** Is {@code s} a pair of electric gauntlets? */
    public static boolean isGauntlets(ItemStack s) {
        return s.getItem() instanceof ElectricGauntletsItem;
    }

    /** Start opening the door of room 0. */
    public static void open(ServerLevel level) {
        open(level, 0);
    }
    /** Start opening this room's door; the door itself swings open a few ticks later. */
    public static void open(ServerLevel level, int room) {
        // A second open on the same room returns here, so the countdown is not restarted.
        if (OPEN[room]) return;
        OPEN[room] = true;
        // From 30 the first tick leaves 29, so the door swings open when the count reaches 22,
        // eight ticks after this call.
        CREAK[room] = 30;
        Vec3 d = Vec3.atCenterOf(door(room));
        level.playSound(null, d.x, d.y, d.z, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.6f, 0.45f);
        level.playSound(null, d.x, d.y, d.z, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.0f, 0.5f);
        HuntGround.noise(d, 0.4f);
    }

    private static void setDoor(ServerLevel level, int room, boolean on) {
        // Both halves of the two-block door are set; a position holding no door is skipped.
        for (BlockPos p : new BlockPos[]{door(room), door(room).above()}) {
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof DoorBlock)) continue;
            // Flag 18 sends the change to clients without shape updates to neighbours, and only
            // blocks whose state differs are rewritten.
            if (s.getValue(DoorBlock.OPEN) != on) level.setBlock(p, s.setValue(DoorBlock.OPEN, on), 18);
        }
    }

    // --- the trade ---

    /** Take the gauntlets off the bench. */
    static void take(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.serverLevel();

        BlockState s = level.getBlockState(pos);
        // Nothing happens unless pos is an unused bench block.
        if (!(s.getBlock() instanceof HuntControlBlock) || s.getValue(HuntControlBlock.USED)) return;
        // A player already carrying gauntlets anywhere in the inventory gets no second pair.
        if (p.getInventory().contains(GlovesRoom::isGauntlets)) return; // only one pair

        // Marking the bench used first makes onBench report false from here on.
        level.setBlock(pos, s.setValue(HuntControlBlock.USED, true), 18);
        ItemStack g = new ItemStack(HuntRegistry.ELECTRIC_GAUNTLETS.get());
        // If the inventory is full, the gauntlets are dropped as an item entity instead.
        if (!p.getInventory().add(g)) p.drop(g, false);

        Vec3 c = Vec3.atCenterOf(pos).add(0, 0.6, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.PLAYERS, 1.0f, 0.8f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.8f, 1.8f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 25, 0.3, 0.2, 0.3, 0.3);
        p.displayClientMessage(Component.translatable("hunt.melmelix.gauntlets_taken"), true);
        taken.accept(p);
    }

    /** Take the gauntlets back and rearm the bench. */
    public static void returnGloves(ServerLevel level) {
        returnGloves(level, 0);
    }
    public static void returnGloves(ServerLevel level, int room) {
        for (ServerPlayer p : level.players()) {
            // Only players that roomOf places in this room are searched, and every gauntlet stack
            // they hold is removed.
            if (HuntGround.roomOf(p) != room) continue;
            Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++)
                if (isGauntlets(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
        }
        BlockState s = level.getBlockState(bench(room));
        // The bench is only rewritten when it is a used bench block.
        if (s.getBlock() instanceof HuntControlBlock && s.getValue(HuntControlBlock.USED))
            level.setBlock(bench(room), s.setValue(HuntControlBlock.USED, false), 18);
    }

    public static void reset(ServerLevel level) {
        reset(level, 0);
    }
    /** Close this room's door and rearm its bench. */
    public static void reset(ServerLevel level, int room) {
        OPEN[room] = false;
        CREAK[room] = 0;
        // Closes the door straight away, skipping the creak sequence that open uses.
        setDoor(level, room, false);
        returnGloves(level, room);
    }

    static void tick(ServerLevel level) {
        // Only rooms below HuntGround.rooms() are ticked, so that count must stay within the eight
        // array slots.
        for (int room = 0; room < HuntGround.rooms(); room++) {
            if (CREAK[room] <= 0) continue;
            int creak = --CREAK[room];
            Vec3 d = Vec3.atCenterOf(door(room));
            if (creak == 22) {
                setDoor(level, room, true);
                level.playSound(null, d.x, d.y, d.z, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.4f, 0.35f);
            }
            // Counting 28, 24 and so on down to 0, this makes eight ash puffs per opening.
            if (creak % 4 == 0) level.sendParticles(ParticleTypes.ASH, d.x, d.y + 1.4, d.z, 6, 0.4, 0.3, 0.4, 0);
        }
    }

    /**
     * Wipes only the in-memory state and the callback; door and bench blocks in the world keep
     * their current state.
     */
    static void clear() { Arrays.fill(OPEN, false); Arrays.fill(CREAK, 0); taken = p -> {}; }
}
