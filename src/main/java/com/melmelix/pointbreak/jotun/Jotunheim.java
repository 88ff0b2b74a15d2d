package com.melmelix.pointbreak.jotun;

import com.melmelix.kolkata.Kolkata;
import com.melmelix.pointbreak.jotun.plan.JotunPlan;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Jotunheim's coordinates: a band of X in the Kolkata level, split along Z into slots spaced {@link #SLOT_PITCH} apart.
 * This class maps between world coordinates and plan-local ones and answers whether a point or chunk is inside.
 */
public final class Jotunheim {

    private Jotunheim() {
    }

    /** Where the band's local X origin sits in world X. */
    public static final int X0 = -600_000;

    /** Per-slot spacing along Z, in blocks. */
    public static final int SLOT_PITCH = 4096;

    /** Number of slots. */
    public static final int SLOTS = 16;

    /**
     * The band runs from world X -600,624 to -599,326, both ends inclusive.
     */
    private static final int BAND_LEAD = 624;  // band extent before X0
    private static final int BAND_TAIL = 674;  // band extent after X0

    /** World Z of a slot's origin. */
    public static int originZ(int slot) {
        // Slot 0's origin is Z 262,144 (64 × 4096), and slot 15's is Z 323,584.
        return (64 + slot) * SLOT_PITCH;
    }

    /** The slot whose stride cell holds the world Z, or -1 if none. */
    public static int slotAt(int worldZ) {
        // Adding half a pitch centres each cell on its origin: slot 0 covers Z 260,096 to 264,191.
        final int s = Math.floorDiv(worldZ - originZ(0) + SLOT_PITCH / 2, SLOT_PITCH);
        return s >= 0 && s < SLOTS ? s : -1;
    }

    /** Whether the world X is inside the band. */
    public static boolean region(double worldX) {
        return worldX >= X0 - BAND_LEAD && worldX <= X0 + BAND_TAIL;
    }

    /** Whether an entity stands inside the band. */
    public static boolean here(Entity entity) {
        return entity != null && Kolkata.isLevel(entity.level()) && region(entity.getX());
    }

    /** Whether a level/X pair is inside the band. */
    public static boolean here(Level level, double worldX) {
        return Kolkata.isLevel(level) && region(worldX);
    }

    // -- world block -> plan-local --------------------------------------------------------------------------------------

    public static int localX(int wx) { return wx - X0; }

    public static int localZ(int wz) {
        // Any Z maps to an offset in -2048..2047 from the nearest multiple of 4096, so it never
        // checks which slot that is; 262,150 gives 6.
        return wz - Math.floorDiv(wz + SLOT_PITCH / 2, SLOT_PITCH) * SLOT_PITCH;
    }

    public static double localX(double wx) { return wx - X0; }

    public static double localZ(double wz) {
        // Flooring before the division keeps negative fractional Z in the same cell as the integer
        // version.
        return wz - Math.floorDiv((int) Math.floor(wz) + SLOT_PITCH / 2, SLOT_PITCH) * (double) SLOT_PITCH;
    }

    /** A plan-local point inside {@code slot} in world coordinates. */
    public static Vec3 world(int slot, double mx, double my, double mz) {
        return new Vec3(X0 + mx, my, originZ(slot) + mz);
    }

    public static BlockPos world(int slot, int mx, int my, int mz) {
        return new BlockPos(X0 + mx, my, originZ(slot) + mz);
    }

    // -- the plan's placement, in world coordinates -----------------------------------------------------------------------

    /** Whether a world chunk overlaps the plan's view area in some slot. */
    public static boolean touches(int chunkX, int chunkZ) {
        final int x0 = chunkX << 4;
        final int z0 = chunkZ << 4;
        // Both chunk edges are tested so a chunk straddling the band's end still counts.
        if (!region(x0) && !region(x0 + 15)) { return false; }
        final int lx0 = localX(x0);
        final int lx1 = lx0 + 15;
        if (lx1 < MockJotunheimPlan.VIEW_X0 || lx0 > MockJotunheimPlan.VIEW_X1) { return false; }
        // The chunk's middle Z picks the slot, so a chunk is assigned to one slot only.
        final int slot = slotAt(z0 + 8);
        if (slot < 0) { return false; }
        final int lz = localZ(z0 + 8);
        // The extra 16 blocks take in chunks whose centre lies just past the view edge.
        return Math.abs(lz) <= MockJotunheimPlan.VIEW_Z + 16;
    }

    /** The planned block at a world coordinate &mdash; {@code null} outside the plan or where it has air. */
    public static BlockState at(int worldX, int my, int worldZ) {
        final int mx = localX(worldX);
        final int mz = localZ(worldZ);
        // localZ accepts any Z, so this view test is the only bound; at() does not check whether
        // the Z falls in one of the 16 slots.
        if (!MockJotunheimPlan.holds(mx, mz)) {
            return null;
        }
        final int code = JotunPlan.at(mx, my, mz);
        // Palette code 0 is air and is reported as null, the same as outside the plan.
        return code == 0 ? null : JotunPalette.state(code);
    }
}
