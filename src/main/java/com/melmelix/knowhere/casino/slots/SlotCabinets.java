package com.melmelix.knowhere.casino.slots;

import com.melmelix.knowhere.casino.CasinoSpots;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Maps block columns to the casino's slot cabinets and gives each cabinet's placed block state.
 * Each cabinet stands at y=125/126.
 */
public final class SlotCabinets {
    private SlotCabinets() {}

    /**
     * x goes in the high 32 bits and z in the low 32, masked so a negative z doesn't sign-extend
     * over x; for example x=-30, z=5 gives 0xFFFFFFE2_00000005.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    private static volatile Map<Long, Integer> index;

    /**
     * Built lazily and published through the volatile field; racing threads may each build a map,
     * but all maps are equal, so either one is fine.
     */
    private static Map<Long, Integer> index() {
        Map<Long, Integer> m = index;
        if (m == null) {
            m = new HashMap<>();
            for (int i = 0; i < CasinoSpots.CABINETS.length; i++)
                m.put(key(CasinoSpots.CABINETS[i].x(), CasinoSpots.CABINETS[i].z()), i);
            index = m;
        }
        return m;
    }

    /** Cabinet index whose tile this column holds, or -1. Columns outside the casino bounds miss early. */
    public static int cabinetAt(int x, int z) {
        // This box check skips the map lookup for nearly every column outside the casino.
        if (x < -49 || x > -27 || z < 0 || z > 44) return -1;
        Integer i = index().get(key(x, z));
        return i == null ? -1 : i;
    }

    /** Direction the cabinet faces. */
    public static Direction facing(int cabinet) {
        // dz is checked before dx, so a cabinet with both set faces north or south.
        CasinoSpots.Cabinet c = CasinoSpots.CABINETS[cabinet];
        return c.dz() > 0 ? Direction.SOUTH : c.dz() < 0 ? Direction.NORTH
                : c.dx() > 0 ? Direction.EAST : Direction.WEST;
    }

    /** The cabinet's placed state at a door-half y, or null. */
    public static BlockState stateAt(int x, int y, int z) {
        // Only y 125 (lower) and 126 (upper) belong to the cabinet; any other y gives null.
        if (y != 125 && y != 126) return null;
        int i = cabinetAt(x, z);
        if (i < 0) return null;
        return SlotRegistry.MACHINE.get().defaultBlockState()
                .setValue(SlotCabinetBlock.FACING, facing(i))
                .setValue(SlotCabinetBlock.HALF, y == 125
                        ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
    }
}
