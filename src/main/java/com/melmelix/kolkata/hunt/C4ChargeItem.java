/*
 * Item that, on a charge wall, hands the server player, the clicked position and the held stack to
 * C4.arm, and passes on any other block.
 */
package com.melmelix.kolkata.hunt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** A C4 charge: used on a {@link C4WallBlock} it arms that wall ({@link C4#arm}). */
public class C4ChargeItem extends Item {

    public C4ChargeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // PASS lets the click fall through to other handling instead of claiming it.
        if (!(context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof C4WallBlock))
            return InteractionResult.PASS;
        // Arming runs on the server only; the client still reports success.
        if (!context.getLevel().isClientSide && context.getPlayer() instanceof ServerPlayer p)
            C4.arm(p, context.getClickedPos(), context.getItemInHand());
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
