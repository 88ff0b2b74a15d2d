package com.melmelix.ironman.lab.generator;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import com.melmelix.ironman.workshop.CarBatteryBlockEntity;

/**
 * One block of a formed ARC Generator. The whole generator is drawn by the core's renderer, so
 * the block draws nothing itself; clicks go to the core, and breaking a block gives back what
 * it replaced and reverts the generator.
 */
public class ArcGeneratorBlock extends Block {
    public static final MapCodec<ArcGeneratorBlock> CODEC = simpleCodec(ArcGeneratorBlock::new);

    /** Set on every block of a lit generator. */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public ArcGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // A formed block can't be copied as an item.
        return ItemStack.EMPTY;
    }

    /** The core of the generator {@code pos} belongs to, or null. */
    static ArcGeneratorBlockEntity core(ServerLevel level, BlockPos pos) {
        ArcGeneratorData.Gen gen = ArcGeneratorData.get(level).containing(pos);
        return gen != null && level.getBlockEntity(gen.master) instanceof ArcGeneratorBlockEntity be ? be : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // One click reaches the core once.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return ItemInteractionResult.SUCCESS;
        }
        ArcGeneratorBlockEntity be = core(server, pos);
        if (be == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // A dye recolours the generator; held cables hook their battery; else say where things stand.
        if (stack.getItem() instanceof DyeItem dye) {
            if (be.dye(dye.getDyeColor()) && !sp.getAbilities().instabuild) stack.shrink(1);
        } else {
            CarBatteryBlockEntity battery = ArcGenerators.heldCables(server, sp);
            if (battery != null) be.hook(sp, battery);
            else be.status(sp);
        }
        return ItemInteractionResult.CONSUME;
    }

    /** A broken block drops the block it replaced; the generator reverts around it. */
    static void broken(Level level, BlockPos pos, BlockState state, Player player) {
        if (!(level instanceof ServerLevel server)) return;
        ArcGeneratorBlockEntity be = core(server, pos);
        if (be == null) return;
        BlockState original = be.originalAt(pos);
        // Only a survival player with the right tool gets a drop.
        if (original != null && !player.isCreative() && player.hasCorrectToolForDrops(original)) {
            Block.popResource(level, pos, new ItemStack(original.getBlock()));
        }
        be.revert(pos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        broken(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a removal the generator isn't making itself reverts it.
        if (!ArcGenerators.busy && !state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            ArcGeneratorBlockEntity be = core(server, pos);
            if (be != null) be.revert(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
