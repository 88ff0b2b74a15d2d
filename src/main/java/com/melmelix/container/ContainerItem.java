/*
 * Item form of a container, holding one ContainerKind that drives three things: which entity
 * replaces the dropped stack, the colour and key of its tooltip line, and the registry entry
 * refreshed while a player carries it. Carrying is sampled on the server only, on every 40th tick
 * of the carrying player's own tick counter, and the same sample also reports the stack to
 * Milestones.
 */
package com.melmelix.container;

import com.melmelix.quest.Milestones;
import com.melmelix.world.ArtifactRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * One of the four containers in item form. When dropped it is replaced by a
 * {@link ContainerEntity}, and while carried it records its carrier in the
 * {@link ArtifactRegistry}.
 */
public class ContainerItem extends Item {

    private final ContainerKind kind;

    public ContainerItem(ContainerKind kind, Properties props) {
        super(props);
        this.kind = kind;
    }

    public ContainerKind kind() {
        return kind;
    }

    public boolean hasCustomEntity(ItemStack stack) {
        return true;
    }

    /**
     * Hands the dropped stack, its location entity and this item's kind to
     * ContainerEntity.replacing, whose result is the entity returned for the drop.
     */
    public Entity createEntity(Level level, Entity location, ItemStack stack) {
        return ContainerEntity.replacing(level, location, stack, kind);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // A switch expression over all four kinds with no default, so a new ContainerKind will not
        // compile until it is given a colour here.
        ChatFormatting colour = switch (kind) {
            case TESSERACT -> ChatFormatting.AQUA;
            case AETHER -> ChatFormatting.RED;
            case ORB -> ChatFormatting.LIGHT_PURPLE;
            case EYE -> ChatFormatting.GREEN;
        };
        // Uses the same ContainerEntity.key as the registry write below, so the tooltip key reads
        // tooltip.melmelix.container. followed by that key.
        tooltip.add(Component.translatable("tooltip.melmelix.container." + ContainerEntity.key(kind))
                .withStyle(colour, ChatFormatting.ITALIC));
    }

    /** While carried, records the carrying player in the artifact registry every 40 ticks. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The modulo uses the player's tickCount rather than level time, so each player is sampled
        // on a different tick. The ServerLevel check keeps the client copy from writing to the
        // registry.
        if (level instanceof ServerLevel server && entity instanceof Player player && player.tickCount % 40 == 0) {
            ArtifactRegistry.get(server)
                    .heldBy(ContainerEntity.key(kind), player.getGameProfile().getName());
            // Milestones takes a ServerPlayer, so any other Player on the server only updates the
            // registry.
            if (player instanceof ServerPlayer sp) Milestones.carried(sp, stack);
        }
    }
}
