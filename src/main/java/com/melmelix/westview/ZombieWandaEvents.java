package com.melmelix.westview;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The cutscene's safety rule: players near the realm's centre take no damage while it plays.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ZombieWandaEvents {

    private ZombieWandaEvents() {
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        // During the cutscene, players within 72 blocks of the centre cannot be hurt.
        if (event.getEntity() instanceof ServerPlayer player
                && WandaEntity.cutscene(player.level())
                && player.position().distanceToSqr(WestviewRealm.CENTRE) < 72 * 72) {
            // Cancelling drops the damage entirely rather than reducing it.
            event.setCanceled(true);
        }
    }

}
