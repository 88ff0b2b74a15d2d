package com.melmelix.quantum.conqueror;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Caps damage dealt to the Conqueror on the server through its temper.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ConquerorDefense {

    private ConquerorDefense() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Only server-side Conqueror hits are changed; everything else passes through.
        if (!(event.getEntity() instanceof ConquerorEntity c) || c.level().isClientSide) {
            return;
        }
        float raw = event.getAmount();
        // NaN fails every comparison and would slip past the cap; cancel it instead.
        if (Float.isNaN(raw)) {
            event.setCanceled(true);
            return;
        }
        // The amount is only ever lowered, never raised.
        float most = c.temper(raw);
        if (most < raw) {
            event.setAmount(most);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ConquerorEntity c) || c.level().isClientSide) {
            return;
        }
        // NaN-safe: `now > most` is false on NaN, so NaN is replaced with zero explicitly.
        float now = event.getNewDamage();
        // Temper is given at least 1,000,000, so the cap computed here does not shrink with a
        // small incoming hit.
        float most = c.temper(Float.isNaN(now) ? 0f : Math.max(now, 1_000_000f));
        if (Float.isNaN(now) || now > most) {
            event.setNewDamage(Float.isNaN(now) ? 0f : most);
        }
    }
}
