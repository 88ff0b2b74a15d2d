/*
 * Gives a low rubble heap whose ORE property selects one of five Ore kinds, each fixing how many
 * handfuls a player may take and what one handful is. Every use goes to a ScavengeBlockEntity
 * created for each heap. An empty-hand click or a main-hand click with an item reaches
 * scavenge(ServerPlayer) on the server. On the client, an empty-hand click swings only while
 * anyLeft() is true. The heap has no facing, and its outline is the same for every ore.
 */
package com.melmelix.ironman.workshop;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A heap of cave rubble with some ore in it. Each player can knock a handful off it, as often as
 * its {@link Ore} allows per refill ({@link ScavengeBlockEntity}).
 */
public class CaveRubbleBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<CaveRubbleBlock> CODEC = simpleCodec(CaveRubbleBlock::new);

    /** The ore in the heap: how many handfuls it holds and what one handful is. */
    public enum Ore implements StringRepresentable {
        /**
         * Each constant lists a name, charges, item and handful size: coal gives 2 handfuls of 2,
         * so one player can take 4 coal per refill, while gold gives a single ingot.
         */
        COAL("coal", 2, Items.COAL, 2),
        IRON("iron", 2, Items.IRON_INGOT, 1),
        COPPER("copper", 2, Items.COPPER_INGOT, 1),
        GOLD("gold", 1, Items.GOLD_INGOT, 1),
        REDSTONE("redstone", 2, Items.REDSTONE, 2);

        /**
         * The name becomes the value of the ore property in block states, for example ore=coal, so
         * it has to stay a valid lowercase property value.
         */
        private final String name;
        private final int charges;
        private final Item item;
        private final int count;

        Ore(String name, int charges, Item item, int count) {
            this.name = name;
            this.charges = charges;
            this.item = item;
            this.count = count;
        }

        /** How many handfuls one player can take before the heap restocks. */
        public int charges() {
            // Per the class comment, this is the per-player count of uses per refill, from 1 for
            // gold to 2 for the others.
            return charges;
        }

        /** One handful knocked off the heap. */
        public ItemStack handful() {
            // A new stack is built on every call, so the caller can hand it out or change it
            // without touching any shared stack.
            return new ItemStack(item, count);
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Lists every Ore constant, so adding a constant adds a new block state.
     */
    public static final EnumProperty<Ore> ORE = EnumProperty.create("ore", Ore.class);

    /** A low heap. */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 8, 15);

    public CaveRubbleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A heap placed without an ore value holds iron: 2 handfuls of 1 ingot each.
        registerDefaultState(stateDefinition.any().setValue(ORE, Ore.IRON));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // ORE must be declared here, or the setValue call in the constructor would throw.
        builder.add(ORE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so MODEL is needed for the heap's model
        // to be drawn.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // 14×8×14 pixels, inset by one pixel on each side and half a block tall.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every heap gets its own entity, which keeps the scavenging state the clicks work on.
        return new ScavengeBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // With no scavenge entity at the position, PASS leaves the click to other handling.
        if (!(level.getBlockEntity(pos) instanceof ScavengeBlockEntity be)) return InteractionResult.PASS;
        // The client swings only while its copy still has something to take.
        if (level.isClientSide) return be.anyLeft() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        // A Player that is not a ServerPlayer takes nothing, but the click still returns CONSUME.
        if (player instanceof ServerPlayer sp) be.scavenge(sp);
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An off-hand click is not handled here and goes on to the default block interaction.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // A held item gives no bonus and is not used up: the main hand scavenges exactly like an
        // empty hand.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof ScavengeBlockEntity be) {
            be.scavenge(sp);
        }
        // SUCCESS on the client and CONSUME on the server; this path swings even when the heap is
        // empty.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
