package com.melmelix.knowhere.casino;

import com.melmelix.knowhere.arcade.ArcadeSign;
import com.melmelix.knowhere.arcade.ArcadeSignBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The casino's marquee sign: a single sign block at a fixed anchor, facing east.
 */
public final class CasinoSign {
    /**
     * The class holds only constants and a lookup, so it is never constructed.
     */
    private CasinoSign() {}

    /** The block the sign occupies. */
    public static final BlockPos ANCHOR = new BlockPos(-26, 139, 22);

    /** EAST faces +X, the sign's lettering face. */
    public static final Direction FACING = Direction.EAST;

    /** The sign's outline: a plane at X spanning Z0..Z1 and Y0..Y1. */
    public static final int X = -26;
    public static final int Z0 = 9;
    public static final int Z1 = 35;
    public static final int Y0 = 133;
    public static final int Y1 = 144;

    /**
     * Returns the sign's block state at the single anchor and null everywhere else. Callers need
     * to handle null for any position inside the X, Z and Y outline other than the anchor.
     */
    public static BlockState stateAt(int x, int y, int z) {
        if (x != ANCHOR.getX() || y != ANCHOR.getY() || z != ANCHOR.getZ()) return null;
        return ArcadeSign.CASINO_SIGN.get().defaultBlockState()
                .setValue(ArcadeSignBlock.FACING, FACING);
    }
}
