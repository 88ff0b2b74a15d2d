package com.melmelix.ironman.suit;

import com.melmelix.MelmeLixMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The suit's own strength: an ATTACK_DAMAGE modifier of {@link MarkSuit#strength} while a full mark set
 * is worn. Recomputed every tick and removed as soon as the full set comes off.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MarkSuitBody {
    private MarkSuitBody() {}

    static final ResourceLocation STRENGTH = MelmeLixMod.id("mark_suit_strength");

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        // The modifier is only written on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return; // server-side math

        // the worn mark's strength; 0 if no full mark set is on
        double want = 0.0;
        if (player.isAlive())
            for (final MarkSuit mark : MarkSuit.values()) {
                // All marks use the same slots, so at most one can be a full set.
                if (mark.fullSet(player)) want = mark.strength;
            }

        final AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack == null) return;
        final AttributeModifier cur = attack.getModifier(STRENGTH);
        // Exact compare is enough because want is always one of the fixed strength constants or 0.
        if (cur != null && cur.amount() == want) return; // steady state — nothing to write
        if (cur != null) attack.removeModifier(STRENGTH);
        // With want at 0 the modifier stays removed.
        if (want != 0.0) attack.addTransientModifier(new AttributeModifier(STRENGTH, want, AttributeModifier.Operation.ADD_VALUE));
    }
}
