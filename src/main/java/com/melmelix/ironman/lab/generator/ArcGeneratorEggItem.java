/*
 * A creative-only item that, when used on a server, builds the generator pattern at the clicked
 * spot, forms it and lights it. useOn picks an origin and a turn from the player's facing. It
 * checks every pattern position for unbreakable blocks before setting any block, then places each
 * entry's block, calls form, and lights the core found at the master offset. A player not in
 * creative mode, a blocked spot or a failed form ends with a red action-bar message and FAIL.
 */
package com.melmelix.ironman.lab.generator;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

/**
 * Creative-only item that builds a whole ARC Generator pattern on the clicked spot, forms it and
 * lights it.
 */
public class ArcGeneratorEggItem extends Item {
    public ArcGeneratorEggItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client only reports success; the server does all the work.
        if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        if (!player.getAbilities().instabuild) {
            player.displayClientMessage(Component.translatable("message.melmelix.test_egg.creative")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        BlockPos clicked = ctx.getClickedPos();
        // A replaceable clicked block, such as grass, becomes the origin itself; otherwise the
        // origin is the neighbour on the clicked face.
        BlockPos origin = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(ctx.getClickedFace());
        // Turned the way the player looks, as a blueprint placed here would be.
        int rot = (player.getDirection().get2DDataValue() + 2) & 3;
        // A north-facing player has data value 2, so (2 + 2) & 3 gives 0, no turn; a player facing
        // east has 3, giving 1. This matches ArcBlueprintBlock.fit for a sheet facing the player's
        // way.
        ArcPattern.Fit fit = new ArcPattern.Fit(origin, rot);
        // The check runs to the end before anything is placed, so a refused build leaves the world
        // unchanged.
        for (ArcPattern.Entry e : ArcPattern.ENTRIES) {
            BlockPos p = ArcPattern.at(origin, rot, e);
            // Unbreakable blocks refuse the build.
            if (level.getBlockState(p).getDestroySpeed(level, p) < 0f) {
                player.displayClientMessage(Component.translatable("message.melmelix.test_egg.blocked")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.FAIL;
            }
        }
        // Whatever stands at each position is overwritten with the kind's default state, and
        // neighbours and clients are notified.
        for (ArcPattern.Entry e : ArcPattern.ENTRIES) {
            level.setBlock(ArcPattern.at(origin, rot, e), ArcPattern.block(e.kind()).defaultBlockState(), Block.UPDATE_ALL);
        }
        // On failure the blocks placed above stay where they are.
        if (!ArcGeneratorBlockEntity.form(level, fit, player)) {
            player.displayClientMessage(Component.translatable("message.melmelix.test_egg.blocked")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        // Lighting only happens if the generator entity is found at origin plus MASTER.
        if (level.getBlockEntity(origin.offset(ArcPattern.MASTER)) instanceof ArcGeneratorBlockEntity be) {
            be.lightNow(level, player);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
            TooltipFlag flag) {
        lines.add(Component.translatable("item.melmelix.arc_generator_spawn_egg.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
