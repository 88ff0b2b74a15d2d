/*
 * Stores a suit on the item stack as a data component: of() writes it, suit() reads it back with
 * StoredSuit.EMPTY as the fallback, and the name, tooltip and placement code all go through
 * suit(). Using a non-empty case on a block checks for free room on the server, spawns a case
 * entity there facing the player, and removes one item from the stack.
 */
package com.melmelix.ironman.suitfx.deploy;

import com.melmelix.ironman.fab.CustomSuitData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The handheld suit case. It carries one stored suit; using it on a block places a suit case entity there and
 * consumes the item.
 */
public class SuitCaseItem extends Item {
    public SuitCaseItem(Properties properties) {
        super(properties);
    }

    /**
     * Builds a fresh single-item case stack whose component holds the given suit, so suit() on it
     * returns that suit.
     */
    public static ItemStack of(StoredSuit suit) {
        ItemStack stack = new ItemStack(DeployRegistry.SUIT_CASE_ITEM.get());
        stack.set(DeployRegistry.SUIT_CASE.get(), suit);
        return stack;
    }

    /** The suit stored in this case (empty when the component is absent). */
    public static StoredSuit suit(ItemStack stack) {
        StoredSuit suit = stack.get(DeployRegistry.SUIT_CASE.get());
        return suit == null ? StoredSuit.EMPTY : suit;
    }

    @Override
    public Component getName(ItemStack stack) {
        String name = suit(stack).name();
        // An empty stored name falls back to the item's normal name.
        return name.isEmpty() ? super.getName(stack)
                : Component.translatable("item.melmelix.suit_case.named", name);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        StoredSuit suit = suit(stack);
        CustomSuitData data = suit.data();
        // Null data means the case holds no suit design, so only the empty line is shown and the
        // piece count and use hint are skipped.
        if (data == null) {
            tooltip.add(Component.translatable("item.melmelix.suit_case.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.translatable("item.melmelix.suit_case.holds", data.name())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable(data.builtin()
                        ? "item.melmelix.suit_blueprint.default" : "item.melmelix.suit_blueprint.custom")
                .withStyle(ChatFormatting.DARK_GRAY));
        int pieces = 0;
        for (ItemStack piece : suit.pieces()) {
            if (!piece.isEmpty()) {
                pieces++;
            }
        }
        // A count below four, such as three when one piece stack is empty, adds a red line showing
        // that count.
        if (pieces < 4) {
            tooltip.add(Component.translatable("item.melmelix.suit_case.pieces", pieces)
                    .withStyle(ChatFormatting.RED));
        }
        tooltip.add(Component.translatable("item.melmelix.suit_case.use").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        // PASS on an empty case leaves the click for other handlers.
        if (!suit(stack).present()) {
            return InteractionResult.PASS;
        }
        // On the client, or with no player, this reports SUCCESS without placing anything; only
        // the server spawns the entity and uses up the item.
        if (!(context.getLevel() instanceof ServerLevel level) || context.getPlayer() == null) {
            return InteractionResult.SUCCESS;
        }
        // Targets the block cell next to the clicked face; the pivot is that cell's centre on x
        // and z, at its bottom.
        BlockPos aim = context.getClickedPos().relative(context.getClickedFace());
        Vec3 pivot = new Vec3(aim.getX() + 0.5D, aim.getY(), aim.getZ() + 0.5D);
        // On a side face, the exact click x and z are kept instead of the block centre, moved out from
        // the face by half the case width. The height stays at the bottom of the neighbouring block.
        if (context.getClickedFace().getAxis().isHorizontal()) {
            // For example, clicking an east face at x = 10.0 gives pivot x = 10.375, so the 0.375
            // half-width box starts exactly at the face.
            pivot = new Vec3(context.getClickLocation().x + context.getClickedFace().getStepX() * 0.375D, aim.getY(),
                    context.getClickLocation().z + context.getClickedFace().getStepZ() * 0.375D);
        }
        // Any collision in this 0.75-wide, 0.6-tall box fails placement and leaves the stack
        // untouched.
        AABB room = new AABB(pivot.x - 0.375D, pivot.y, pivot.z - 0.375D,
                pivot.x + 0.375D, pivot.y + 0.6D, pivot.z + 0.375D);
        if (!level.noCollision(room)) {
            return InteractionResult.FAIL;
        }
        // Adding 180 degrees turns the case back toward the player.
        float yaw = context.getPlayer().getYRot() + 180.0F;
        SuitCaseEntity entity = SuitCaseEntity.create(level, suit(stack), pivot, yaw, SuitCaseEntity.State.CASE);
        level.addFreshEntity(entity);
        level.playSound(null, pivot.x, pivot.y, pivot.z, SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.PLAYERS, 0.7F, 0.7F);
        // The stack shrinks only after the entity is added, so a failed check earlier keeps the
        // item.
        stack.shrink(1);
        return InteractionResult.CONSUME;
    }
}
