/*
 * Item for one gem type: dropped stacks spawn as a heavy item entity, and on the server the stone
 * reports where it is to the stone tracker. It reports the holder's name while in a player's
 * inventory and its dimension and position while lying as an item. Stacks that OldUniverse flags
 * skip all tracking and milestones. The tooltip shows the socket line and any old-universe lines,
 * then either the mastery tooltip or the plain ability list.
 */
package com.melmelix.gauntlet;

import com.melmelix.item.HeavyItemEntity;
import com.melmelix.mastery.MasteryOptions;
import com.melmelix.mastery.MasteryTooltip;
import com.melmelix.quest.Milestones;
import com.melmelix.reset.OldUniverse;
import com.melmelix.world.StoneTracker;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A gem item of one {@link GemType}; dropped gems become heavy item entities. */
public class GemItem extends Item {

    /**
     * Fixed at construction; the slot, the tracker and the tooltip all key off this type.
     */
    private final GemType type;

    public GemItem(GemType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public GemType type() {
        return type;
    }

    @Override
    public boolean hasCustomEntity(ItemStack stack) {
        return true; // all gems fall as HeavyItemEntity
    }

    @Override
    public Entity createEntity(Level level, Entity location, ItemStack stack) {
        // Called because hasCustomEntity returns true; the heavy entity takes the place of the
        // default item entity for this stack.
        return HeavyItemEntity.replacing(level, location, stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof Player player)) return;
        // Runs once every 40 holder ticks at offset 3, for example on ticks 3, 43 and 83, so the
        // tracker is not updated every tick.
        if (player.tickCount % 40 != 3
                || OldUniverse.is(stack)) return; // old-universe stones are not tracked
        // periodically record who holds this stone
        StoneTracker.held(serverLevel, type, player.getGameProfile().getName());
        // Milestones need a ServerPlayer, so other Player subclasses are tracked but earn no
        // milestone.
        if (player instanceof ServerPlayer sp) Milestones.carried(sp, stack);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        Level level = entity.level();
        // Once every 100 entity ticks at offset 5, for example ticks 5, 105 and 205, a loose stone
        // reports its dimension and block position.
        if (level instanceof ServerLevel serverLevel && entity.tickCount % 100 == 5
                && !OldUniverse.is(stack))
            StoneTracker.lying(serverLevel, type, serverLevel.dimension(), entity.blockPosition());
        return false; // let the normal item entity update run
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.melmelix.gem_socket", type.displayName())
                .withStyle(ChatFormatting.GRAY));
        OldUniverse.tooltip(stack, tooltip);
        // Boolean.TRUE.equals treats a null option value as off.
        if (Boolean.TRUE.equals(MasteryOptions.STONE_MASTERY.get())) {
            // with stone mastery on, the mastery tooltip replaces the plain ability list
            MasteryTooltip.append(stack, type, tooltip);
            return;
        }
        for (GemAbility ability : type.abilities()) {
            tooltip.add(Component.translatable("tooltip.melmelix.gem_ability", ability.displayName())
                    .withColor(type.shownColor()));
        }
        // Power and Soul add a passive line after their abilities, with a key built from the id,
        // for example tooltip.melmelix.gem_passive.power.
        if (type == GemType.POWER || type == GemType.SOUL) {
            tooltip.add(Component.translatable("tooltip.melmelix.gem_passive." + type.id())
                    .withColor(type.shownColor()));
        } else if (type.abilities().isEmpty()) {
            tooltip.add(Component.translatable("tooltip.melmelix.gem_dormant")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
