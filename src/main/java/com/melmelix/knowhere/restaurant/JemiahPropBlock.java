/*
 * Defines one furniture block whose KIND property, 0 to KINDS-1, selects a prop kind from
 * JemiahInterior, with FACING giving its rotation. The static initializer builds outline and
 * collision shapes once for every facing and kind, rotating north-facing boxes with box().
 * getShape and getCollisionShape only index those tables. light() maps a kind to a light level,
 * and animateTick adds cooking particles for stoves, grills, ovens and heat lamps.
 */
package com.melmelix.knowhere.restaurant;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class JemiahPropBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<JemiahPropBlock> CODEC = simpleCodec(JemiahPropBlock::new);
    /**
     * The range is tied to JemiahInterior.KINDS, so every state indexes inside the shape arrays.
     */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, JemiahInterior.KINDS - 1);

    /**
     * Per-facing arrays indexed by kind, filled once for the four horizontal directions.
     */
    private static final Map<Direction, VoxelShape[]> OUTLINE = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape[]> COLLIDE = new EnumMap<>(Direction.class);

    // Box given for a north-facing prop, rotated to the given facing.
    static VoxelShape box(Direction d, double x0, double y0, double z0, double x1, double y1, double z1) {
        return switch (d) {
            case SOUTH -> box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case WEST  -> box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            case EAST  -> box(16 - z1, y0, x0, 16 - z0, y1, x1);
            default -> box(x0, y0, z0, x1, y1, z1);
        };
    }

    /**
     * Only off-centre shapes go through the rotating box(); the Block.box ones are the same for
     * every facing. Unlisted kinds such as stoves, ovens, fridges, crates and the deli fill the
     * whole cube.
     */
    private static VoxelShape outline(Direction d, int k) {
        return switch (k) {
            case JemiahInterior.K_PREP, JemiahInterior.K_PREP_BOWLS,
                 JemiahInterior.K_PASS, JemiahInterior.K_DISH_RACK ->
                    box(d, 0, 0, 0, 16, 15, 16);
            case JemiahInterior.K_HOOD ->
                    box(d, 0, 4, 0, 16, 16, 16);
            case JemiahInterior.K_DUCT ->
                    box(d, 3, 0, 7, 13, 16, 16);
            case JemiahInterior.K_KSHELF ->
                    box(d, 0, 2, 7, 16, 14, 16);
            case JemiahInterior.K_HEAT_LAMP ->
                    Block.box(1, 7, 1, 15, 16, 15);
            case JemiahInterior.K_POT_RACK ->
                    Block.box(0, 3, 2, 16, 16, 14);
            case JemiahInterior.K_TABLE ->
                    Block.box(1, 0, 1, 15, 13, 15);
            case JemiahInterior.K_TABLE2 ->
                    Block.box(1, 0, 2, 15, 13, 14);
            case JemiahInterior.K_CHAIR ->
                    Shapes.or(box(d, 2, 0, 2, 14, 8, 14),
                            box(d, 2, 8, 12, 14, 16, 14.5));
            case JemiahInterior.K_STOOL ->
                    Block.box(3, 0, 3, 13, 9, 13);
            case JemiahInterior.K_HOST ->
                    Block.box(3, 0, 3, 13, 15, 13);
            case JemiahInterior.K_PLANT ->
                    Block.box(3, 0, 3, 13, 16, 13);
            case JemiahInterior.K_LAMP ->
                    Block.box(4, 3, 4, 12, 16, 12);
            case JemiahInterior.K_PLATE, JemiahInterior.K_TRAY ->
                    Block.box(3, 0, 3, 13, 1.5, 13);
            case JemiahInterior.K_MENU_BOARD ->
                    box(d, 0, 1, 14, 16, 15, 16);
            default -> Shapes.block();
        };
    }

    /**
     * Hanging and flat kinds get no collision, stool and plant collide with smaller boxes, and the
     * rest reuse the outline.
     */
    private static VoxelShape collide(Direction d, int k, VoxelShape outline) {
        return switch (k) {
            case JemiahInterior.K_HEAT_LAMP, JemiahInterior.K_LAMP, JemiahInterior.K_PLATE,
                 JemiahInterior.K_TRAY, JemiahInterior.K_POT_RACK, JemiahInterior.K_MENU_BOARD ->
                    Shapes.empty();
            // Only the seat collides, not the back; its box is square about the centre, so it
            // needs no rotation.
            case JemiahInterior.K_CHAIR -> Block.box(2, 0, 2, 14, 8, 14);
            case JemiahInterior.K_STOOL -> Block.box(3, 0, 3, 13, 8, 13);
            case JemiahInterior.K_PLANT -> Block.box(4, 0, 4, 12, 12, 12);
            default -> outline;
        };
    }

    static {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            VoxelShape[] o = new VoxelShape[JemiahInterior.KINDS];
            VoxelShape[] c = new VoxelShape[JemiahInterior.KINDS];
            for (int k = 0; k < JemiahInterior.KINDS; k++) {
                o[k] = outline(d, k);
                c[k] = collide(d, k, o[k]);
            }
            OUTLINE.put(d, o);
            COLLIDE.put(d, c);
        }
    }

    /**
     * Light level per kind on Minecraft's 0 to 15 scale; unlisted kinds give 0.
     */
    public static int light(int kind) {
        return switch (kind) {
            case JemiahInterior.K_HEAT_LAMP -> 11;
            case JemiahInterior.K_LAMP -> 13;
            case JemiahInterior.K_OVEN -> 10;
            case JemiahInterior.K_GRILL -> 7;
            case JemiahInterior.K_DELI -> 8;
            case JemiahInterior.K_STOVE, JemiahInterior.K_MENU_BOARD -> 6;
            case JemiahInterior.K_FRIDGE_HI, JemiahInterior.K_HOST -> 4;
            default -> 0;
        };
    }

    public JemiahPropBlock(Properties properties) {
        super(properties);
        // The default state is a north-facing kind 0, K_STOVE.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(KIND, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KIND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A table lookup, so no shape is built per call.
        return OUTLINE.get(state.getValue(FACING))[state.getValue(KIND)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLIDE.get(state.getValue(FACING))[state.getValue(KIND)];
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through every prop whatever its shape.
        return true;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        int kind = state.getValue(KIND);
        // Particles start from the block's horizontal centre at its base height.
        double x = pos.getX() + 0.5, y = pos.getY(), z = pos.getZ() + 0.5;
        switch (kind) {
            case JemiahInterior.K_STOVE -> {
                // nextInt(n) == 0 fires about once in n calls. Stove smoke rises slowly within a
                // quarter block of centre, and flames sit just below the top.
                if (random.nextInt(3) == 0)
                    level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            x + (random.nextDouble() - 0.5) * 0.5, y + 1.05,
                            z + (random.nextDouble() - 0.5) * 0.5, 0, 0.015, 0);
                if (random.nextInt(4) == 0)
                    level.addParticle(ParticleTypes.SMALL_FLAME,
                            x + (random.nextDouble() - 0.5) * 0.6, y + 0.92,
                            z + (random.nextDouble() - 0.5) * 0.6, 0, 0, 0);
            }
            case JemiahInterior.K_GRILL -> {
                if (random.nextInt(2) == 0)
                    level.addParticle(ParticleTypes.SMOKE,
                            x + (random.nextDouble() - 0.5) * 0.7, y + 1.0,
                            z + (random.nextDouble() - 0.5) * 0.7, 0, 0.03, 0);
                if (random.nextInt(6) == 0)
                    level.addParticle(ParticleTypes.LAVA, x, y + 0.95, z, 0, 0, 0);
            }
            case JemiahInterior.K_OVEN -> {
                if (random.nextInt(3) == 0) {
                    // The flame is pushed 0.35 toward the facing side near the bottom; NORTH has
                    // step z -1, so it appears at z - 0.35.
                    Direction f = state.getValue(FACING);
                    level.addParticle(ParticleTypes.FLAME,
                            x + f.getStepX() * 0.35 + (random.nextDouble() - 0.5) * 0.3, y + 0.35,
                            z + f.getStepZ() * 0.35 + (random.nextDouble() - 0.5) * 0.3, 0, 0, 0);
                }
            }
            case JemiahInterior.K_HEAT_LAMP -> {
                // Ash starts inside the lamp's block and drifts slowly downward.
                if (random.nextInt(10) == 0)
                    level.addParticle(ParticleTypes.WHITE_ASH, x, y + 0.4, z, 0, -0.01, 0);
            }
            default -> {}
        }
    }
}
