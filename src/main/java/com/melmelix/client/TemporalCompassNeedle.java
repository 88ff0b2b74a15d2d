package com.melmelix.client;

import com.melmelix.asgardforge.TemporalCompassItem;
import com.melmelix.registry.ModComponents;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.CompassItemPropertyFunction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.Entity;

/**
 * Client side of the temporal compass needle. When the stack's target is in
 * the current dimension the needle uses the vanilla
 * {@link CompassItemPropertyFunction} aim; otherwise it follows
 * {@link TemporalCompassItem#spasm} driven by the world's game time.
 */
public final class TemporalCompassNeedle {

    private TemporalCompassNeedle() {
    }

    public static ClampedItemPropertyFunction create() {
        // Vanilla compass aim at the target stored on the stack.
        CompassItemPropertyFunction aim = new CompassItemPropertyFunction(
                (level, stack, holder) -> stack.get(ModComponents.COMPASS_TARGET.get()));

        return (stack, level, entity, seed) -> {
            // Item frames and dropped items have no holding entity, so the stack's represented
            // entity is used instead.
            Entity holder = entity != null ? entity : stack.getEntityRepresentation();
            ClientLevel world = level != null
                    ? level
                    : (holder != null && holder.level() instanceof ClientLevel cl ? cl : null);
            // With no level to read, the needle rests at 0.
            if (world == null) {
                return 0.0F;
            }
            GlobalPos target = stack.get(ModComponents.COMPASS_TARGET.get());
            // Target in this dimension: vanilla aim.
            if (target != null && holder != null
                    && target.dimension().equals(world.dimension())) {
                return aim.unclampedCall(stack, world, entity, seed);
            }
            // Otherwise the spasm, offset per holder by id so separate compasses don't move as one.
            return TemporalCompassItem.spasm(world.getGameTime(), 0.0F,
                    seed + (holder == null ? 0 : holder.getId()));
        };
    }
}
