/*
 * Answers block, tint and light queries from a captured snapshot by shifting each world position
 * by the snapshot origin (ox, oy, oz) into snapshot coordinates. Inside its bounds, states come
 * from the palette, tints from the smoothed colour maps and light from packed nibbles. Outside it,
 * or with a null snapshot, queries get air, the default tints, full sky light and no block light.
 */
package com.melmelix.mystic.arts.client.portal;

import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Answers the chunk mesher's block, colour and light queries for the
 * standalone render from the captured snapshot: grass, foliage and water
 * colours come from the snapshot's colour maps inside its area and from the
 * fixed defaults outside it.
 */
final class SceneTint implements BlockAndTintGetter {
    private final SceneSnapshot snap;
    /**
     * Defaults for positions outside the snapshot; package-visible, so they can be reassigned.
     */
    int grass = 0x7cbd6b, foliage = 0x59ae30, water = 0x3f76e4;

    SceneTint(SceneSnapshot snap) {
        this.snap = snap;
    }

    int colour(net.minecraft.client.color.block.BlockColors colors, BlockState state, net.minecraft.core.BlockPos pos, int tint) {
        // Tries this getter first, then retries with no level or position if that throws; -1 or a
        // second failure gives white, and alpha is dropped, so 0xFF7CBD6B becomes 0x7CBD6B.
        int c;
        try {
            c = colors.getColor(state, this, pos, tint);
        } catch (RuntimeException e) {
            try {
                c = colors.getColor(state, null, null, tint);
            } catch (RuntimeException ignored) {
                c = -1;
            }
        }
        return c == -1 ? 0xFFFFFF : (c & 0xFFFFFF);
    }

    @Override public int getBlockTint(net.minecraft.core.BlockPos pos, net.minecraft.world.level.ColorResolver resolver) {
        // Map index for tintSmooth: water 2, foliage 1, grass or any other resolver 0.
        int which = resolver == net.minecraft.client.renderer.BiomeColors.WATER_COLOR_RESOLVER ? 2
                : resolver == net.minecraft.client.renderer.BiomeColors.FOLIAGE_COLOR_RESOLVER ? 1 : 0;
        if (snap != null) {
            int x = pos.getX() - snap.ox, z = pos.getZ() - snap.oz;
            // Bounds are half-open: with ox 100 and sx 16, x 100 to 115 is inside and 116 falls
            // back.
            if (x >= 0 && z >= 0 && x < snap.sx && z < snap.sz) return snap.tintSmooth(x, z, which);
        }
        return which == 2 ? water : which == 1 ? foliage : grass;
    }

    @Override public BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        if (snap != null) {
            int x = pos.getX() - snap.ox, y = pos.getY() - snap.oy, z = pos.getZ() - snap.oz;
            if (snap.inside(x, y, z)) return snap.palette[snap.id(x, y, z)];
        }
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    @Override public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        // Fluid comes from the block state, so a waterlogged state also reports its water.
        return getBlockState(pos).getFluidState();
    }

    @Override public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) {
        return null;
    }

    /**
     * Fixed face factors; unshaded faces keep full brightness.
     */
    @Override public float getShade(net.minecraft.core.Direction dir, boolean shade) {
        if (!shade) return 1.0f;
        return switch (dir) {
            case UP -> 1.0f;
            case DOWN -> 0.5f;
            case NORTH, SOUTH -> 0.8f;
            default -> 0.6f;
        };
    }

    @Override public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Light engine of the live level, or null without one.
        return mc.level == null ? null : mc.level.getLightEngine();
    }

    /** Light from the captured values: sky light in the high nibble, block light in the low one. */
    @Override public int getBrightness(net.minecraft.world.level.LightLayer layer, net.minecraft.core.BlockPos pos) {
        if (snap != null) {
            int x = pos.getX() - snap.ox, y = pos.getY() - snap.oy, z = pos.getZ() - snap.oz;
            if (snap.inside(x, y, z)) {
                int l = snap.light(x, y, z);
                // Packed value 0xF3 gives sky 15 and block 3.
                return layer == net.minecraft.world.level.LightLayer.SKY ? (l >> 4) : (l & 0xF);
            }
        }
        // Outside the snapshot: full sky light, no block light.
        return layer == net.minecraft.world.level.LightLayer.SKY ? 15 : 0;
    }

    @Override public int getRawBrightness(net.minecraft.core.BlockPos pos, int darken) {
        // Block 3, sky 15 and darken 11 give max(3, 4) = 4.
        return Math.max(getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos),
                getBrightness(net.minecraft.world.level.LightLayer.SKY, pos) - darken);
    }

    /**
     * Height is at least 16, and the floor is the snapshot origin.
     */
    @Override public int getHeight() { return snap == null ? 384 : Math.max(16, snap.sy); }
    @Override public int getMinBuildHeight() { return snap == null ? -64 : snap.oy; }
}
