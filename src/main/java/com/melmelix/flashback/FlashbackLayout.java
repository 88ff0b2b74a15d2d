package com.melmelix.flashback;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The flashback grid: areas spaced along x, slots spaced along z, each slot centred on its origin.
 */
public final class FlashbackLayout {

    /** East-west spacing between areas. */
    public static final int AREA_PITCH = 4096;
    /** North-south spacing between slots within an area. */
    public static final int SLOT_PITCH = 4096;
    /** Number of slots per area. */
    public static final int SLOTS = 16;
    /** Ground height. */
    public static final int GROUND = 64;

    private FlashbackLayout() {
    }

    /** The areas, each with its grid index. */
    public enum Area {
        /**
         * Arguments are the grid index, the radius and play; index must equal the ordinal because
         * areaAt looks up values()[ai].
         */
        BROOKLYN(0, 420, 60),
        BASE(1, 520, 110),
        TONSBERG(2, 420, 70),
        FORTRESS(3, 520, 150),
        SKY(4, 400, 400),
        BOMBER(5, 64, 40),
        CRASH(6, 360, 0),
        TRAIN(7, 330, 150),
        WAKE(8, 200, 40),
        PYM_LAB(9, 24, 12),
        ARENA(10, 304, 0),
        HF_STORY(11, 1000, 0),
        WAKANDA_SIEGE(12, 1100, 0),
        ANCESTRAL(13, 192, 0),
        WATCHER_REALM(14, 260, 0),
        DEAD_EARTH(15, 400, 0);

        public final int index;
        /** Half-width of the area around a slot's origin, blocks. */
        public final int radius;
        public final int play;

        Area(int index, int radius, int play) {
            this.index = index;
            this.radius = radius;
            this.play = play;
        }
    }

    /** An area's origin x. */
    public static int originX(Area a) {
        // Area 3 (FORTRESS) has origin x 3 * 4096 = 12288.
        return a.index * AREA_PITCH;
    }

    /** A slot's origin z. */
    public static int originZ(int slot) {
        return slot * SLOT_PITCH;
    }

    /** World position inside an area's slot, relative to the slot's origin. */
    public static Vec3 world(Area a, int slot, double lx, double y, double lz) {
        return new Vec3(originX(a) + lx, y, originZ(slot) + lz);
    }

    public static BlockPos world(Area a, int slot, int lx, int y, int lz) {
        return new BlockPos(originX(a) + lx, y, originZ(slot) + lz);
    }

    /** The area whose slot box contains this world x/z, or null outside every area's radius. */
    public static Area areaAt(int x, int z) {
        // Adding half a pitch before floorDiv rounds to the nearest origin. x = 2047 gives area 0,
        // x = 2048 gives area 1, and negative x works because floorDiv rounds down.
        int ai = Math.floorDiv(x + AREA_PITCH / 2, AREA_PITCH);
        int si = Math.floorDiv(z + SLOT_PITCH / 2, SLOT_PITCH);
        if (ai < 0 || ai >= Area.values().length || si < 0 || si >= SLOTS) return null;
        Area a = Area.values()[ai];
        int lx = x - originX(a);
        int lz = z - originZ(si);
        int r = a.radius;
        // A radius of 0 never matches. Radii must stay under 2048 or boxes would overlap the
        // neighbour cell.
        return r > 0 && Math.abs(lx) <= r && Math.abs(lz) <= r ? a : null;
    }

    /** The slot index at this z, or -1 outside the grid. */
    public static int slotAt(int z) {
        int si = Math.floorDiv(z + SLOT_PITCH / 2, SLOT_PITCH);
        // The z index is bounded by SLOTS and not by any area, so -1 means only that z is outside
        // slots 0 to 15.
        return si < 0 || si >= SLOTS ? -1 : si;
    }

    /** The x offset from the nearest area origin. */
    public static int localX(int x) {
        // This can be negative: x = 4000 is nearest origin 4096, giving -96.
        return x - Math.floorDiv(x + AREA_PITCH / 2, AREA_PITCH) * AREA_PITCH;
    }

    public static int localZ(int z) {
        // Same rounding as localX, measured against the nearest slot origin.
        return z - Math.floorDiv(z + SLOT_PITCH / 2, SLOT_PITCH) * SLOT_PITCH;
    }
}
