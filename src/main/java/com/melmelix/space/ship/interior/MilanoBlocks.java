/*
 * Holds a second set of interior blocks in its own deferred register, built on the same
 * unbreakable metal base, and turns plan materials into block states. register attaches these
 * blocks to the mod bus, records MilanoPlan::build as the plan for level 6 and sets the T6 turret
 * list. state maps each plan cell's material, facing and flag to what gets placed, mixing this
 * pack's blocks with vanilla furniture blocks.
 */
package com.melmelix.space.ship.interior;

import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.interior.gen.IMat;
import com.melmelix.space.ship.interior.gen.InteriorPlan;
import com.melmelix.space.ship.interior.gen.MilanoPlan;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The T6 chassis pack: its own shell blocks, a crate-board hold block, its interior plan and its turret layout,
 * registered from {@link InteriorRegistry#register}.
 */
public final class MilanoBlocks {
    /**
     * Declared before the block fields so it already exists when their static initializers
     * register into it.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");

    /**
     * Same base as InteriorRegistry's hull: unbreakable, explosion-proof, metal-sounding, lootless
     * and not movable by pistons.
     */
    private static BlockBehaviour.Properties hull(MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(-1.0F, 3_600_000.0F).sound(SoundType.METAL)
                .noLootTable().pushReaction(PushReaction.BLOCK);
    }

    private static DeferredBlock<Block> plain(String name, MapColor color, int light) {
        return BLOCKS.register(name, () -> new Block(hull(color).lightLevel(s -> light)));
    }

    public static final DeferredBlock<Block> PANEL = plain("milano_panel", MapColor.SAND, 0);
    public static final DeferredBlock<Block> KICK = plain("milano_kick", MapColor.COLOR_LIGHT_GRAY, 0);
    public static final DeferredBlock<Block> STRIPE = plain("milano_stripe", MapColor.COLOR_CYAN, 0);
    public static final DeferredBlock<Block> RIB = plain("milano_rib", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> LOCKER = plain("milano_locker", MapColor.COLOR_ORANGE, 0);
    public static final DeferredBlock<Block> TOOLS = plain("milano_tools", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> CONDUIT = plain("milano_conduit", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> TAPE_DECK = plain("milano_tape_deck", MapColor.COLOR_BROWN, 4);
    public static final DeferredBlock<Block> GAUGES = plain("milano_gauges", MapColor.COLOR_BLACK, 5);
    public static final DeferredBlock<Block> LAMP = plain("milano_lamp", MapColor.COLOR_ORANGE, 13);
    public static final DeferredBlock<Block> CORE = plain("milano_core", MapColor.COLOR_LIGHT_BLUE, 15);
    public static final DeferredBlock<Block> CORE_FRAME = plain("milano_core_frame", MapColor.COLOR_GRAY, 0);
    /**
     * The crate keeps the unbreakable hull but swaps the metal sound for wood and gives no light.
     */
    public static final DeferredBlock<Block> CRATE = BLOCKS.register("milano_crate",
            () -> new Block(hull(MapColor.WOOD).sound(SoundType.WOOD)));

    private MilanoBlocks() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        // Records MilanoPlan::build under level 6, so an interior at that level is laid out by
        // this plan.
        InteriorPlan.register(6, MilanoPlan::build);
        /* A single dorsal turret for the T6. */
        ShipStations.setTurrets(ShipTier.T6, List.of(
                new ShipStations.Turret(0, "dorsal", 0.0, 6.42, -0.8, false)));
    }

    /** Maps a plan material, facing and variant flag to its T6 block state; null where the pack places nothing. */
    static BlockState state(IMat m, Direction d, int flag) {
        // flag picks a variant within a material, and any value a case doesn't test falls back to
        // the base block. For example, PANEL with flag 2 gives TOOLS, while PANEL with flag 0 or 7
        // gives the plain panel.
        return switch (m) {
            case PANEL -> (flag == 1 ? LOCKER : flag == 2 ? TOOLS : flag == 3 ? CONDUIT : PANEL).get().defaultBlockState();
            case PANEL_B -> KICK.get().defaultBlockState();
            case STRIPE -> (flag == 1 ? TAPE_DECK : flag == 2 ? GAUGES : STRIPE).get().defaultBlockState();
            case RIB -> RIB.get().defaultBlockState();
            case CORE -> CORE.get().defaultBlockState();
            case CORE_FRAME -> CORE_FRAME.get().defaultBlockState();
            case LIGHT -> flag == 1 ? null : LAMP.get().defaultBlockState(); // flag 1 leaves the lamp out
            case COPPER -> CRATE.get().defaultBlockState();
            // d must be horizontal here and for BED, because HORIZONTAL_FACING rejects up and down
            // with an exception.
            case SOFA -> Blocks.MANGROVE_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, d);
            // A top-half slab puts the table's surface at the upper part of the cell.
            case TABLE -> Blocks.SPRUCE_SLAB.defaultBlockState()
                    .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
            case COUNTER -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case CARPET -> Blocks.ORANGE_CARPET.defaultBlockState();
            case CARPET_B -> Blocks.BROWN_CARPET.defaultBlockState();
            // A whole bed takes two cells with the same facing: flag 1 gives the head, and any
            // other flag gives the foot.
            case BED -> Blocks.CYAN_BED.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, d)
                    .setValue(BlockStateProperties.BED_PART,
                            flag == 1 ? BedPart.HEAD : BedPart.FOOT);
            case TANK -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            // Any material not named above resolves to null.
            default -> null;
        };
    }
}
