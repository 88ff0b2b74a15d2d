package com.melmelix.knowhere.casino.props;

import com.melmelix.knowhere.casino.CasinoInterior;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The casino's prop furnishing as a single block plus the bar's one interactive
 * sink. {@link #stateAt(int, int, int)} maps the packed layout in
 * {@link CasinoInterior} to a blockstate. {@link #onUseBlock} (priority HIGHEST)
 * intercepts the {@link BarSinkBlock} only and cancels the block use.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CasinoProps {

    private CasinoProps() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");

    /**
     * lightLevel reads KIND from each state, so light changes with the kind without needing
     * separate blocks.
     */
    public static final DeferredBlock<CasinoPropBlock> PROP = BLOCKS.register("casino_prop",
            () -> new CasinoPropBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .sound(SoundType.WOOD)
                    .strength(2.0F, 6.0F)
                    .noOcclusion()
                    .noLootTable()
                    .lightLevel(s -> CasinoPropBlock.light(s.getValue(CasinoPropBlock.KIND)))));

    /** The water sink. */
    public static final DeferredBlock<BarSinkBlock> SINK = BLOCKS.register("bar_sink",
            () -> new BarSinkBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .sound(SoundType.WOOD)
                    .strength(2.0F, 6.0F)
                    .noOcclusion()
                    .noLootTable()));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    /** The prop state for a cell, or null when there is none. The packed value
     *  holds the kind in its upper bits (63 = the sink) and the facing in the low two. */
    public static BlockState stateAt(int x, int y, int z) {
        int p = CasinoInterior.prop(x, y, z);
        if (p < 0) return null;
        // Bits 2 and up hold the kind and bits 0..1 hold the 2D facing. For example, p = 29 gives
        // kind 7 with facing value 1.
        int kind = p >> 2;
        Direction facing = Direction.from2DDataValue(p & 3);
        // 63 is checked before the range test, because it lies outside the prop range but means
        // the sink.
        if (kind == 63) {
            return SINK.get().defaultBlockState().setValue(BarSinkBlock.FACING, facing);
        }
        // Any other kind outside 0..31 is treated as no prop, so it never reaches KIND.setValue
        // with an invalid value.
        if (kind < 0 || kind >= 32) return null;
        return PROP.get().defaultBlockState()
                .setValue(CasinoPropBlock.FACING, facing)
                .setValue(CasinoPropBlock.KIND, kind);
    }

    /** Bar sink: right-click with a bottle/bucket fills it; any use runs the water. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the main hand is handled, so the off-hand event is not processed as a second use.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.getEntity().isShiftKeyDown()) return; // shift = normal use
        BlockPos pos = event.getPos();
        if (!(event.getLevel().getBlockState(pos).getBlock() instanceof BarSinkBlock)) return;
        // The use is cancelled on both sides so that the vanilla bucket or bottle behaviour never
        // runs against the sink. The cancellation result still reports success so the client
        // swings its arm.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        Player player = event.getEntity();
        ItemStack held = player.getMainHandItem();
        boolean bucket = held.is(Items.BUCKET);
        ItemStack filled = ItemStack.EMPTY;
        if (held.is(Items.GLASS_BOTTLE)) {
            filled = PotionContents.createItemStack(Items.POTION, Potions.WATER);
        } else if (bucket) {
            filled = new ItemStack(Items.WATER_BUCKET);
        }
        if (!filled.isEmpty()) {
            // createFilledResult handles the held stack, including stacks of more than one item
            // and creative mode.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    ItemUtils.createFilledResult(held, player, filled));
            level.playSound(null, pos,
                    bucket ? SoundEvents.BUCKET_FILL : SoundEvents.BOTTLE_FILL,
                    SoundSource.PLAYERS, 0.8F, 1.0F);
            // The inventory is pushed immediately because the cancelled use would not sync the
            // changed hand slot otherwise.
            player.inventoryMenu.broadcastChanges();
        }
        // Run the tap either way — empty-handed or after a fill.
        BarSinkBlock.run(level, pos, filled.isEmpty() ? 40 : 30);
    }
}
