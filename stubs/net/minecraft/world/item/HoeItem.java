// Stand-in for the host's HoeItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }

    /**
     * Tills the block: the tool-modification event may give its own result (or cancel); otherwise
     * grass, a dirt path and dirt with air above turn to farmland. The hoe takes a point of wear.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        BlockEvent.BlockToolModificationEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BlockToolModificationEvent(
                level, pos, state, context, ItemAbilities.HOE_TILL, false, state));
        BlockState tilled = event.getFinalState() != state ? event.getFinalState() : null;
        if (tilled == null && context.getClickedFace() != Direction.DOWN && level.getBlockState(pos.above()).isAir()
                && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT_PATH) || state.is(Blocks.DIRT))) {
            tilled = Blocks.FARMLAND.defaultBlockState();
        }
        if (event.isCanceled() || tilled == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            level.setBlock(pos, tilled, Block.UPDATE_ALL);
            Player player = context.getPlayer();
            if (player != null) {
                context.getItemInHand().hurtAndBreak(1, player, LivingEntity.getSlotForHand(context.getHand()));
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
