package com.melmelix.rider.tools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * A manifested tool: it lives in the hotbar and burns away once it may no
 * longer be kept (see HellTools). Unenchantable, cannot be dropped, and never
 * survives as an item in the world.
 */
public class HellToolItem extends Item {
    /** true = the Hellfire Sword, false = the Hellfire Hamaxe. */
    private final boolean sword;

    public HellToolItem(Properties props, boolean sword) {
        // The Tool component is fixed at construction, so the hamaxe gets the default mining speed
        // here and getDestroySpeed supplies the configured one at runtime.
        super(props.component(DataComponents.TOOL, sword ? swordTool() : hamaxeTool()));
        this.sword = sword;
    }

    private static Tool swordTool() {
        return new Tool(List.of(
                // Cobwebs and sword-efficient blocks, as a sword mines them.
                Tool.Rule.minesAndDrops(List.of(Blocks.COBWEB), 15.0f),
                Tool.Rule.overrideSpeed(BlockTags.SWORD_EFFICIENT, 1.5f)
        ), 1.0f, 0);
    }

    private static Tool hamaxeTool() {
        // Reads the default, not the live value: the config may not be loaded yet when items are
        // registered.
        float speed = HellToolsConfig.HAMAXE_SPEED.getDefault().floatValue();
        return new Tool(List.of(
                Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_PICKAXE, speed),
                Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_AXE, speed)
        ), 1.0f, 0);
    }

    public boolean sword() {
        return sword;
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // The configured hamaxe speed, read live; the Tool component only holds the default.
        if (!sword && (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_AXE))) {
            return (float) HellToolsConfig.get(HellToolsConfig.HAMAXE_SPEED);
        }
        return super.getDestroySpeed(stack, state);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        // The hamaxe answers only to pickaxe and axe digging, so it strips no logs, makes no paths
        // and tills nothing.
        return sword
                ? ItemAbilities.DEFAULT_SWORD_ACTIONS.contains(ability)
                : (ability == ItemAbilities.PICKAXE_DIG || ability == ItemAbilities.AXE_DIG);
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Like any sword, the sword breaks no blocks in creative.
        return !sword || !player.isCreative();
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Returning true lets the swing count as a hit; no durability is spent here.
        return true;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return false;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Server side: burns away once it may no longer be kept.
        if (level instanceof ServerLevel && !HellTools.keep(stack, entity)) {
            // Setting the count to zero empties the stack in its slot; nothing is dropped, so it
            // never reaches the world.
            stack.setCount(0);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A dropped one is gone at once.
        if (!entity.level().isClientSide) {
            // Only the server discards, so clients never lose an entity that the server still
            // tracks.
            entity.discard();
        }
        // True stops the rest of the item entity's tick for this update.
        return true;
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        // It cannot be dropped.
        return false;
    }

    @Override
    public boolean canFitInsideContainerItems() {
        // Keeps it out of bundles and other item containers.
        return false;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Re-equips on a slot change or a change of form, not on data changes of the same one.
        return slotChanged || oldStack.getItem() != newStack.getItem();
    }
}
